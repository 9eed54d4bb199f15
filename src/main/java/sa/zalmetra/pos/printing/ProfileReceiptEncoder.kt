/*
 * Converts a monochrome raster into printer bytes using a profile and a cut mode. GENERIC with the
 * DEFAULT cut and a height up to 0xFFFF is handed to EscPos.rasterReceipt. Any other case is
 * written as 24-dot column passes or as row bands, followed by the cut bytes.
 */
package sa.zalmetra.pos.printing

import java.io.ByteArrayOutputStream
import sa.zalmetra.shared.tr

object ProfileReceiptEncoder {
    val cutModes = listOf("DEFAULT", "FULL", "PARTIAL", "FEED_PARTIAL", "LEGACY", "NONE")

    fun cutLabel(mode: String): String = tr(
        when (mode) {
            "FULL" -> "قص كامل"
            "PARTIAL" -> "قص جزئي"
            "FEED_PARTIAL" -> "تغذية ثم قص"
            "LEGACY" -> ""
            "NONE" -> "بدون قص"
            else -> "حسب ملف الطابعة"
        }
    )

    fun encode(
        raster: MonochromeRaster,
        profile: PrinterProfile,
        cutMode: String
    ): ByteArray {
        // DEFAULT and unknown modes use the profile's cut, so PORTABLE with DEFAULT resolves to
        // NONE.
        val effectiveCut = if (cutMode in cutModes && cutMode != "DEFAULT") cutMode else profile.defaultCut
        if (profile == PrinterProfile.GENERIC && cutMode == "DEFAULT" && raster.heightPixels <= 0xFFFF) {
            return EscPos.rasterReceipt(raster)
        }

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        // Each row is packed into widthPixels / 8 bytes, with the leftmost pixel in the high bit.
        val widthBytes = raster.widthPixels / 8
        if (profile.columnMode) {
            out.write(byteArrayOf())
            // Each pass packs 24 rows into three bytes per column, top row in the high bit. Rows
            // past the end of the image count as white, so a 50-row image gives passes starting at
            // rows 0, 24 and 48.
            for (top in 0 until raster.heightPixels step 24) {
                out.write(byteArrayOf(0x1B, 0x2A, 33, (raster.widthPixels and 0xFF).toByte(), (raster.widthPixels shr 8).toByte()))
                for (x in 0 until raster.widthPixels) {
                    for (b in 0 until 3) {
                        var value = 0
                        for (bit in 0 until 8) {
                            val y = top + b * 8 + bit
                            if (y < raster.heightPixels && (raster.bytes[y * widthBytes + x / 8].toInt() and (0x80 shr (x % 8)) != 0)) value = value or (0x80 shr bit)
                        }
                        out.write(value)
                    }
                }
                out.write(0x0A)
            }
            out.write(byteArrayOf())
        } else {
            var y = 0
            while (y < raster.heightPixels) {
                val emptyAt = encodeBlankRow(widthBytes, raster, y)
                var count = 1
                // A band is a run of rows that are all blank or all inked, up to bandHeight rows.
                // With TA_POS, 300 inked rows become bands of 128, 128 and 44 rows.
                while (count < profile.bandHeight && y + count < raster.heightPixels && encodeBlankRow(widthBytes, raster, y + count) == emptyAt) count++
                var usedBytes = 1
                // usedBytes ends as one past the rightmost non-zero byte in the band, and never
                // less than 1, so blank bytes on the right are not sent.
                for (row in y until y + count) for (x in widthBytes - 1 downTo usedBytes) if (raster.bytes[row * widthBytes + x] != 0.toByte()) {
                    usedBytes = x + 1
                    break
                }
                out.write(byteArrayOf())
                repeat(count) { out.write(raster.bytes, (y + it) * widthBytes, usedBytes) }
                y += count
            }
        }
        out.write(byteArrayOf())
        // NONE and any other mode not listed add no cut bytes.
        val cut = when (effectiveCut) {
            "FULL" -> byteArrayOf()
            "PARTIAL" -> byteArrayOf()
            "FEED_PARTIAL" -> byteArrayOf()
            "LEGACY" -> byteArrayOf(0x1B, 0x69)
            else -> ByteArray(0)
        }
        out.write(cut)
        return out.toByteArray()
    }

    /**
     * True when every byte of row y is zero.
     */
    private fun encodeBlankRow(widthBytes: Int, raster: MonochromeRaster, y: Int): Boolean {
        for (x in 0 until widthBytes) if (raster.bytes[y * widthBytes + x] != 0.toByte()) return false
        return true
    }
}
