/*
 * Combines a fiscal period report and its reconciliation issues with the operational sale events
 * of that period. Totals over all events and over ordinary events are computed once at
 * construction. Counts and gross sums re-filter the ordinary list on every read.
 */
package sa.zalmetra.pos.fiscal

/** Fiscal period report together with the operational sale events of the same period. */
data class FiscalOperationalReport(
    val fiscal: FiscalPeriodReport,
    val issues: List<FiscalReconciliationIssue>,
    val events: List<OperationalSaleEvent>,
) {
    /** All operational event values. */
    val totals: OperationalEventTotals = OperationalEventTotals.from(events)

    /** Ordinary sale and refund events only. */
    private val ordinary: List<OperationalSaleEvent> = events.filter {
        // Events of any other kind count only in the combined figures.
        it.kind == OperationalEventKind.ORDINARY_SALE || it.kind == OperationalEventKind.ORDINARY_REFUND
    }

    /** Totals of the ordinary sale and refund events. */
    private val ordinaryTotals: OperationalEventTotals = OperationalEventTotals.from(ordinary)

    /**
     * Refund events are excluded, so this counts sale invoices only.
     */
    val ordinaryInvoiceCount: Int
        get() = ordinary.count { it.kind == OperationalEventKind.ORDINARY_SALE }

    val ordinaryGrossMinor: Long
        get() = FiscalMath.sum(
            ordinary.filter { it.kind == OperationalEventKind.ORDINARY_SALE }.map { it.grossMinor }
        )

    /**
     * Negates the summed refund gross, so refunds of -500 and -300 give 800. negateExact throws
     * ArithmeticException when the sum is Long.MIN_VALUE.
     */
    val ordinaryRefundsMinor: Long
        get() = Math.negateExact(FiscalMath.sum(
            ordinary.filter { it.kind == OperationalEventKind.ORDINARY_REFUND }.map { it.grossMinor }
        ))

    val ordinaryVatMinor: Long get() = ordinaryTotals.vatMinor

    val ordinaryNetMinor: Long get() = ordinaryTotals.netMinor

    val ordinaryCostMinor: Long get() = ordinaryTotals.costMinor

    /** True when the fiscal report reconciles and no reconciliation issues were found. */
    val isReconciled: Boolean
        get() = fiscal.isReconciled &&
            issues.isEmpty()

    /**
     * Combined values include every event kind, unlike the ordinary ones above.
     */
    val combinedNetMinor: Long get() = totals.netMinor

    val combinedVatMinor: Long get() = totals.vatMinor

    val combinedGrossMinor: Long get() = totals.grossMinor

    val combinedProfitMinor: Long get() = totals.profitMinor
}
