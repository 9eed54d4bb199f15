/*
 * Orders returned line amounts by source key in natural order, nulls first.
 */
package sa.zalmetra.pos.data

class ReturnedAmountsSourceKeyComparator : Comparator<ReturnedLineAmounts> {
    override fun compare(a: ReturnedLineAmounts, b: ReturnedLineAmounts) =
        compareValues(a.sourceKey, b.sourceKey)
}
