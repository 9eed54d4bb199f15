/*
 * Ignores its argument and returns null, for any slot expecting a per-item (Any) -> Any? function.
 */
package sa.zalmetra.pos.ui

// Default content type: every item shares the same (null) type.
object PurchaseFinancialReportsPaneItemsDefault5 : (Any) -> Nothing? {

    override fun invoke(it: Any) = null

}
