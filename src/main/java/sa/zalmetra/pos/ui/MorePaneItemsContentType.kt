/*
 * Resolves a grid index to the content type that contentType returns for that element of items.
 */
package sa.zalmetra.pos.ui

private class MorePaneItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
