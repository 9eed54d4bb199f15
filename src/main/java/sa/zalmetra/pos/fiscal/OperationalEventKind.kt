/*
 * Separates ordinary sales and refunds from fiscal invoice, credit and debit events.
 */
package sa.zalmetra.pos.fiscal

enum class OperationalEventKind {
    ORDINARY_SALE,
    ORDINARY_REFUND,
    FISCAL_INVOICE,
    FISCAL_CREDIT,
    FISCAL_DEBIT
}
