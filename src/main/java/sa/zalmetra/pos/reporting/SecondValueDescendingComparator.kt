/*
 * Orders triples by their second value, largest first.
 */
package sa.zalmetra.pos.reporting

private class SecondValueDescendingComparator : Comparator<Triple<*, *, *>> {
    /**
     * Each second value must be a non-null Long, or the cast throws.
     */
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int = compareValues(b.second as Long, a.second as Long)
}
