/*
 * The decoration styles a receipt element can use: none, box, lines or rule.
 */
package sa.zalmetra.pos.printing

enum class ReceiptDecoration {
    NONE,
    BOX,
    LINES,
    RULE
}
