/*
 * Reads a picked recovery file fully into memory in 4096-byte chunks, with a size cap.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

internal fun readRecoveryBytes(context: Context, uri: Uri): ByteArray =
    requireNotNull(context.contentResolver.openInputStream(uri)).use { stream ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // Recovery files larger than 16 KiB are rejected.
            require(out.size() + read <= 16384)
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }
