/*
 * Stores a packed one-bit image, validating its size at construction.
 */
package sa.zalmetra.pos.printing

/**
 * A monochrome raster. The width is byte-aligned: one byte
 * carries eight horizontal pixels.
 */
data class MonochromeRaster(
    val widthPixels: Int,
    val heightPixels: Int,
    val bytes: ByteArray,
) {
    init {
        require(widthPixels > 0 && widthPixels % 8 == 0)
        require(heightPixels > 0)
        // Example: width 16, height 3 gives 2 bytes per row, so 6 bytes.
        require(bytes.size == (widthPixels / 8) * heightPixels)
    }
}
