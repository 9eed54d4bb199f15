/*
 * Puts fresh purchase-return and sales-return lists into a copy of the management state.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.SalesReturnEntity

/**
 * Both lists are replaced in one copy, so a caller passes the current value for any list it does
 * not mean to change.
 */
private class ManagementReturnsUpdate : suspend (ManagementUiState, List<PurchaseReturnEntity>, List<SalesReturnEntity>) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        purchaseReturns: List<PurchaseReturnEntity>,
        salesReturns: List<SalesReturnEntity>
    ): ManagementUiState = state.copy(purchaseReturns = purchaseReturns, salesReturns = salesReturns)
}
