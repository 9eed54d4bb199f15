/*
 * Snapshot taken when a shift closes. It pairs expected and counted cash, card and bank totals
 * with the shift's activity, movements and allocations.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.pos.data.CashShiftEntity

data class ShiftClosingPreview(val capturedAtUtc: Long,
                               val shift: CashShiftEntity,
                               val activity: OperationalPreview,
                               val expectedCashMinor: Long,
                               val expectedCardMinor: Long,
                               val expectedBankMinor: Long,
                               val countedCashMinor: Long,
                               val countedCardMinor: Long,
                               val countedBankMinor: Long,
                               val movements: ShiftMovementReview,
                               val receivableAllocations: List<ReceivableAllocationEntity>) {
    /**
     * Both the operational activity and the movement review must be free of issues.
     */
    val isReconciled get() = activity.isReconciled && movements.issues.isEmpty()
    /**
     * Counted minus expected, so 10,500 counted against 10,000 expected gives +500. subtractExact
     * throws ArithmeticException on Long overflow instead of wrapping.
     */
    val cashDifferenceMinor get() = Math.subtractExact(countedCashMinor, expectedCashMinor)
    val cardDifferenceMinor get() = Math.subtractExact(countedCardMinor, expectedCardMinor)
    val bankDifferenceMinor get() = Math.subtractExact(countedBankMinor, expectedBankMinor)
}
