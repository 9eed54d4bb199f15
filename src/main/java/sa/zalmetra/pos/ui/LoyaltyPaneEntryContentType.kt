/*
 * Turns a per-entry content-type function into the index-based lambda a lazy list takes.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.LoyaltyEntryEntity

private class LoyaltyPaneEntryContentType(
    private val contentType: (LoyaltyEntryEntity) -> Any?,
    private val items: List<LoyaltyEntryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
