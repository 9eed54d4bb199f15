/*
 * Holds a time window's sale events, settlements and reconciliation issues. Sales totals and the
 * per-method settlement sums are computed once, when the preview is built, so a duplicate event id
 * fails construction.
 */
package sa.zalmetra.pos.fiscal

data class OperationalPreview(
    val fromUtc: Long,
    val untilUtc: Long,
    val events: List<OperationalSaleEvent>,
    val settlements: List<EventSettlement>,
    val issues: List<FiscalReconciliationIssue>,
) {
    val sales = OperationalEventTotals.from(events)
    val cashMinor = FiscalMath.sum(settlements.map(EventSettlement::cashMinor))
    val cardMinor = FiscalMath.sum(settlements.map(EventSettlement::cardMinor))
    val bankMinor = FiscalMath.sum(settlements.map(EventSettlement::bankMinor))
    val creditMinor = FiscalMath.sum(settlements.map(EventSettlement::creditMinor))
    /**
     * Credit is not counted as collected; only cash, card and bank are.
     */
    val collectedMinor: Long get() = Math.addExact(Math.addExact(cashMinor, cardMinor), bankMinor)
    /**
     * This depends only on the issues list; the totals are not compared here.
     */
    val isReconciled: Boolean get() = issues.isEmpty()
}
