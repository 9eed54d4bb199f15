/*
 * Maps a list position to a content type by applying contentType to the AccountMovement at that
 * index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.reporting.AccountMovement

class PurchaseFinancialReportsPaneItemsDefault3(
    private val contentType: (Any) -> Any?,
    private val items: List<AccountMovement>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }

}
