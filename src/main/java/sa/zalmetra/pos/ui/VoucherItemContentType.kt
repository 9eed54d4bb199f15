/*
 * Turns a per-item content-type function into an index-based one by looking up the item first.
 */
package sa.zalmetra.pos.ui

private class VoucherItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
