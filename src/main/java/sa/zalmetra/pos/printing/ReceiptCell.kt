/*
 * One weighted cell in a receipt row, holding text, an alignment (RIGHT by default), shading and a
 * fit flag. toString writes out these fields.
 */
package sa.zalmetra.pos.printing

data class ReceiptCell(
    val text: String,
    val weight: Float,
    val align: ReceiptAlign = ReceiptAlign.RIGHT,
    val shaded: Boolean = false,
    val fit: Boolean = false
) {
    override fun toString(): String =
        "ReceiptCell(text=" + text + ", weight=" + weight + ", align=" + align + ", shaded=" + shaded + "" + fit + ")"
}
