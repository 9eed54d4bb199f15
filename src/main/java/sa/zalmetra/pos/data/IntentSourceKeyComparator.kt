/*
 * Orders return line requests by source key in natural order, nulls first.
 */
package sa.zalmetra.pos.data

class IntentSourceKeyComparator : Comparator<ReturnLineRequest> {
    override fun compare(a: ReturnLineRequest, b: ReturnLineRequest) =
        compareValues(a.sourceKey, b.sourceKey)
}
