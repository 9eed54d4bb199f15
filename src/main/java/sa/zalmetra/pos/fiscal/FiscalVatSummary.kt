/*
 * Holds the report's counts and minor-unit totals. Net sales and output VAT are computed on each
 * read as invoice minus credit.
 */
package sa.zalmetra.pos.fiscal

data class FiscalVatSummary(
    val invoices: Int,
    val credits: Int,
    val invoiceNetMinor: Long,
    val invoiceVatMinor: Long,
    val creditNetMinor: Long,
    val creditVatMinor: Long,
    val roundingMinor: Long,
    val payableMinor: Long,
    val byPaymentMeans: Map<String, Int>,
    val transmission: Map<String, Int>
) {
    /**
     * Throws ArithmeticException on overflow rather than wrapping.
     */
    val netSalesMinor: Long get() = Math.subtractExact(invoiceNetMinor, creditNetMinor)
    val outputVatMinor: Long get() = Math.subtractExact(invoiceVatMinor, creditVatMinor)
}
