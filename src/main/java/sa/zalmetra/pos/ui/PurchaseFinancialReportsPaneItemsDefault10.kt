/*
 * Maps a list position to a row key by applying key to the PurchaseReturnEntity at that index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PurchaseReturnEntity

class PurchaseFinancialReportsPaneItemsDefault10(
    private val key: (Any) -> Any?,
    private val items: List<PurchaseReturnEntity>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return key(items[it])
    }

}
