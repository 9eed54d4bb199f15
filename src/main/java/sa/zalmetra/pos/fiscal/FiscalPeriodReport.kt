/*
 * Holds totals in minor units over a half-open UTC range, with their rows and reconciliation
 * issues; the derived values are computed on each read.
 */
package sa.zalmetra.pos.fiscal

data class FiscalPeriodReport(
    val fromInclusiveUtc: Long,
    val untilExclusiveUtc: Long,
    val rows: List<FiscalReportRow>,
    val issues: List<FiscalReconciliationIssue>,
    val netSalesMinor: Long,
    val vatMinor: Long,
    val grossMinor: Long,
    val roundingMinor: Long,
    val settledMinor: Long,
    val costMinor: Long
) {
    /**
     * Throws ArithmeticException on Long overflow instead of wrapping.
     */
    val grossProfitMinor: Long get() = Math.subtractExact(netSalesMinor, costMinor)
    val isReconciled: Boolean get() = issues.isEmpty()
    val isVatReturnReady: Boolean get() = false
}
