/*
 * Orders returnable sale lines by their source's key, nulls first.
 */
package sa.zalmetra.pos.data

class ReturnableSaleLineKeyComparator : Comparator<ReturnableSaleLine> {
    override fun compare(a: ReturnableSaleLine, b: ReturnableSaleLine) =
        compareValues(a.source.key, b.source.key)
}
