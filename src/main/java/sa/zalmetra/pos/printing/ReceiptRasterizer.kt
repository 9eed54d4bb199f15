/*
 * Unpacks a 1-bit raster pixel by pixel, reading each row as widthPixels / 8 bytes with the
 * leftmost pixel in the high bit.
 */
package sa.zalmetra.pos.printing

import android.graphics.Bitmap

/** Renders a monochrome raster as an ARGB bitmap for on-screen preview. */
fun MonochromeRaster.toPreviewBitmap(): Bitmap =
    Bitmap.createBitmap(
        IntArray(widthPixels * heightPixels) { index ->
            val row = index / widthPixels; val column = index % widthPixels
            val bit = bytes[row * (widthPixels / 8) + column / 8].toInt() and (0x80 shr (column % 8)) != 0
            // Set bits show as opaque black and clear bits as opaque white.
            if (bit) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        },
        widthPixels, heightPixels, Bitmap.Config.ARGB_8888,
    )
