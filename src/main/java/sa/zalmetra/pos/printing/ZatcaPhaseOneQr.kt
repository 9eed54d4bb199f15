/*
 * Builds and reads the base64 tag-length-value text for an invoice QR code. Encode checks the
 * inputs, writes UTF-8 fields 1 to 5 in order, then base64-encodes them. Decode walks the same
 * layout back into a tag-to-text map.
 */
package sa.zalmetra.pos.printing

import sa.zalmetra.pos.fiscal.FiscalIssueTime
import sa.zalmetra.pos.fiscal.FiscalSellerName
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.Base64

object ZatcaPhaseOneQr {
    fun encode(
        sellerName: String,
        vatNumber: String,
        issuedAtUtc: Long,
        totalWithVatMinor: Long,
        vatMinor: Long,
        saudiTime: Boolean = false,
    ): String {
        FiscalSellerName.requireFitsQr(sellerName)
        // The VAT number must be exactly 15 digits that begin and end with 3.
        require(sellerName.isNotBlank() && vatNumber.matches(Regex("3[0-9]{13}3")))
        val output = ByteArrayOutputStream()
        tag(output, 1, sellerName)
        tag(output, 2, vatNumber)
        tag(output, 3, FiscalIssueTime.fields(issuedAtUtc, saudiTime).timestamp)
        // Two implied decimals: 11500 becomes "115.00", and 5 becomes "0.05".
        tag(output, 4, BigDecimal.valueOf(totalWithVatMinor, 2).toPlainString())
        tag(output, 5, BigDecimal.valueOf(vatMinor, 2).toPlainString())
        return Base64.getEncoder().encodeToString(output.toByteArray())
    }

    private fun tag(output: ByteArrayOutputStream, tag: Int, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length goes out as one byte, so longer values would not fit.
        require(bytes.size <= 255) { "QR field $tag too long" }
        output.write(tag)
        output.write(bytes.size)
        output.write(bytes)
    }

    fun decode(base64: String): Map<Int, String> {
        val data = Base64.getDecoder().decode(base64)
        val result = linkedMapOf<Int, String>()
        var index = 0
        while (index < data.size) {
            // Bytes are signed, so masking keeps tags and lengths from 128 to 255 positive.
            val tag = data[index].toInt() and 0xFF
            val length = data[index + 1].toInt() and 0xFF
            result[tag] = String(data, index + 2, length, Charsets.UTF_8)
            index += 2 + length
        }
        return result
    }
}
