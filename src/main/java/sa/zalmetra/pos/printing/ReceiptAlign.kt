package sa.zalmetra.pos.printing

/**
 * The horizontal alignment options for receipt text.
 */
enum class ReceiptAlign {
    RIGHT,
    CENTER,
    LEFT
}
