/*
 * Turns an item-to-key function into a lookup by index over items.
 */
package sa.zalmetra.pos.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
