/*
 * Turns a per-entry key function into the index-based key lambda a lazy list takes.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.LoyaltyEntryEntity

private class LoyaltyPaneEntryKey(
    private val key: (LoyaltyEntryEntity) -> Any,
    private val items: List<LoyaltyEntryEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
