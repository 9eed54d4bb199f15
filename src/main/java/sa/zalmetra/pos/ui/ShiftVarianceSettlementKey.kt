/*
 * Maps a list index to the key that the given function returns for the item at that index.
 */
package sa.zalmetra.pos.ui

private class ShiftVarianceSettlementKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
