/*
 * Returns null for any item, so every lazy-list item falls under one content type.
 */
package sa.zalmetra.pos.ui

private object VoucherNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
