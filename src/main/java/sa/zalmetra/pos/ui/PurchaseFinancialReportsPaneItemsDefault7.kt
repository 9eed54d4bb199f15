/*
 * Maps a list position to a content type by applying contentType to the PurchaseInvoiceEntity at
 * that index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PurchaseInvoiceEntity

class PurchaseFinancialReportsPaneItemsDefault7(
    private val contentType: (Any) -> Any?,
    private val items: List<PurchaseInvoiceEntity>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }

}
