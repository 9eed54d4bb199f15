/*
 * Maps a list index to the content type lambda's result for that item.
 */
package sa.zalmetra.pos.ui

class ItemContentType10(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
