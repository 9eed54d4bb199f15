/*
 * Pairs a debt reduction with the refund allocations of a return.
 */
package sa.zalmetra.pos.data

data class ReturnSettlement(
    val debtReductionMinor: Long,
    val allocations: List<RefundAllocation>,
) {
    /**
     * Recomputed on each access by summing the allocation amounts.
     */
    val paidRefundMinor: Long get() = PurchaseReturnMath.sum(allocations.map { it.amountMinor })
}
