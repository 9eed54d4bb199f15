/*
 * Maps a list position to a row key by applying key to the AccountMovement at that index.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.reporting.AccountMovement

class PurchaseFinancialReportsPaneItemsDefault2(
    private val key: (Any) -> Any?,
    private val items: List<AccountMovement>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return key(items[it])
    }

}
