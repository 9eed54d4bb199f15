/*
 * Turns a per-item key function into an index-based one by looking up the item first.
 */
package sa.zalmetra.pos.ui

private class VoucherItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
