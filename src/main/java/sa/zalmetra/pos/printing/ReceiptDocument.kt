/*
 * Carries receipt rows together with paper width, an optional logo and its width percent, spacing
 * and a bold flag.
 */
package sa.zalmetra.pos.printing

import android.graphics.Bitmap

data class ReceiptDocument(
    val rows: List<ReceiptRow>,
    val paperWidthMm: Int = 80,
    val logo: Bitmap? = null,
    val logoWidthPercent: Int = 60,
    val spacingPercent: Int = 100,
    val bold: Boolean = false,
)
