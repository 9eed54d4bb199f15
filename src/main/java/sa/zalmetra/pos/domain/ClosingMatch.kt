/*
 * Reconciliation outcome of a closed cash shift, each with a display label.
 */
package sa.zalmetra.pos.domain

enum class ClosingMatch(val label: String) {
    MATCHED("مطابق"),
    DIFFERENT("غير مطابق"),
    INCOMPLETE("المطابقة غير مكتملة")
}
