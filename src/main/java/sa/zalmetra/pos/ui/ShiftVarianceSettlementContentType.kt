/*
 * Maps a list index to the content type of the item at that index, which may be null.
 */
package sa.zalmetra.pos.ui

private class ShiftVarianceSettlementContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
