/*
 * Maps a list position to a content type by applying contentType to the PurchaseReturnEntity at
 * that index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PurchaseReturnEntity

class PurchaseFinancialReportsPaneItemsDefault11(
    private val contentType: (Any) -> Any?,
    private val items: List<PurchaseReturnEntity>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }

}
