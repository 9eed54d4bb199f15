/*
 * Snapshots a period's financial figures in minor currency units and derives cash, purchase, input
 * tax and net asset totals from the stored lists and amounts. The derived values are getters, so
 * they are recomputed on every read rather than stored.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.PurchaseReturnMath

data class FinancialOverview(
    val from: Long,
    val until: Long,
    val capturedAt: Long,
    val purchases: List<PurchaseInvoiceEntity>,
    val purchaseReturns: List<PurchaseReturnEntity>,
    val salesMinor: Long,
    val salesReturnsMinor: Long,
    val outputTaxMinor: Long,
    val receiptsMinor: Long,
    val paymentsMinor: Long,
    val expensesMinor: Long,
    val transfersMinor: Long,
    val accounts: List<AccountMovement>,
    val stockCostMinor: Long,
    val customerDueMinor: Long,
    val supplierDueMinor: Long,
    val allInputTaxMinor: Long,
    val allOutputTaxMinor: Long,
    val allPurchases: List<PurchaseInvoiceEntity>
) {
    /**
     * Sums the current value of every account movement.
     */
    val cashMinor: Long
        get() = PurchaseReturnMath.sum(accounts.map(AccountMovement::current))

    val purchaseMinor: Long
        get() = PurchaseReturnMath.sum(purchases.map(PurchaseInvoiceEntity::grandTotalMinor))

    val purchaseReturnsMinor: Long
        get() = PurchaseReturnMath.sum(purchaseReturns.map(PurchaseReturnEntity::totalMinor))

    /**
     * Net input tax is invoice tax minus return tax, so 1500 and 300 give 1200. The result turns
     * negative when returns carry more tax.
     */
    val inputTaxMinor: Long
        get() = Math.subtractExact(
            PurchaseReturnMath.sum(purchases.map(PurchaseInvoiceEntity::taxTotalMinor)),
            PurchaseReturnMath.sum(purchaseReturns.map(PurchaseReturnEntity::taxMinor))
        )

    /**
     * Cash plus stock cost plus customer dues, minus supplier dues, so 10000 + 4000 + 2000 - 5000
     * gives 11000. Any step that overflows a Long throws ArithmeticException.
     */
    val netAssetsBeforeVatMinor: Long
        get() = Math.subtractExact(
            Math.addExact(Math.addExact(cashMinor, stockCostMinor), customerDueMinor),
            supplierDueMinor
        )
}
