/*
 * Describes one printed receipt row: text styling, alignment, decoration, and an optional QR
 * payload or cell list.
 */
package sa.zalmetra.pos.printing

/**
 * By default a row is 24sp, not bold, right-aligned and right-to-left.
 */
data class ReceiptRow(
    val text: String,
    val sizeSp: Float = 24f,
    val bold: Boolean = false,
    val align: ReceiptAlign = ReceiptAlign.RIGHT,
    val shaded: Boolean = false,
    val decoration: ReceiptDecoration = ReceiptDecoration.NONE,
    val qr: String? = null,
    val cells: List<ReceiptCell>? = null,
    val rtl: Boolean = true,
    val compact: Boolean = false,
    val compactQr: Boolean = false,
)
