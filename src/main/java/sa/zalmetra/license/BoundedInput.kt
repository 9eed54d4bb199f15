/*
 * Reads a whole stream into memory and throws IllegalArgumentException once the total would exceed
 * limit bytes.
 */
package sa.zalmetra.license

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readBounded(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // The check runs before each write, so a stream of exactly limit bytes passes and one more
        // byte fails.
        require(out.size() + count <= limit) { "الملف أكبر من الحجم المسموح" }
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
