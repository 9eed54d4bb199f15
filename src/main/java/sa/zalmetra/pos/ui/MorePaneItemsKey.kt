/*
 * Turns a grid index into an item key by applying key to the element of items at that index.
 */
package sa.zalmetra.pos.ui

private class MorePaneItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
