/*
 * Maps a list position to a row key by applying key to the PurchaseInvoiceEntity at that index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PurchaseInvoiceEntity

class PurchaseFinancialReportsPaneItemsDefault6(
    private val key: (Any) -> Any?,
    private val items: List<PurchaseInvoiceEntity>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return key(items[it])
    }

}
