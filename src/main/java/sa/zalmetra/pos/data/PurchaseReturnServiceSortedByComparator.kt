/*
 * Uses compareValues to give a total order over drafts, so sortedWith can process them in a fixed
 * order.
 */
package sa.zalmetra.pos.data

/** Orders return drafts by the id of the original purchase line. */
class PurchaseReturnServiceSortedByComparator : Comparator<PurchaseReturnDraft> {
    override fun compare(a: PurchaseReturnDraft, b: PurchaseReturnDraft): Int = compareValues(a.originalLineId, b.originalLineId)
}
