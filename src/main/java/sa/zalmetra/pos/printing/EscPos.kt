/*
 * Builds raw ESC/POS byte commands for the printer. One call wraps a whole monochrome raster
 * receipt with initialize, center and feed, plus a cut when asked. The other builds a cash drawer
 * pulse for one of two pins.
 */
package sa.zalmetra.pos.printing

import java.io.ByteArrayOutputStream
import java.io.IOException

object EscPos {
    private val initialize = byteArrayOf(0x1B, 0x40)
    private val center = byteArrayOf(0x1B, 0x61, 0x01)
    private val feedAndCut = byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x00)

    @Throws(IOException::class)
    fun rasterReceipt(raster: MonochromeRaster, cut: Boolean = true): ByteArray {
        // Width and height are sent as low byte then high byte; for example, width 576 gives 72
        // bytes per row, sent as 72, 0.
        val bytesPerRow = raster.widthPixels / 8
        return ByteArrayOutputStream().use { output ->
            output.write(initialize)
            output.write(center)
            output.write(byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(),
                raster.heightPixels.toByte(), (raster.heightPixels shr 8).toByte()
            ))
            output.write(raster.bytes)
            output.write(if (cut) feedAndCut else byteArrayOf(0x1B, 0x64, 0x04))
            output.toByteArray()
        }
    }

    // كاش دروار / Cash drawer pulse.
    fun openCashDrawer(pin: Int = 0): ByteArray {
        // Only pins 0 and 1 are accepted; anything else throws IllegalArgumentException.
        require(pin in 0..1)
        return byteArrayOf(0x1B, 0x70, pin.toByte(), 0x19, 0xFA.toByte())
    }
}
