/*
 * Returns a copy of the management state with the given loading flag, update time and product
 * sales rows, all other fields kept.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.domain.ProductSalesRow

private class ManagementStateUpdate : suspend (ManagementUiState, Long, List<ProductSalesRow>, Boolean) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        updatedAt: Long,
        productSales: List<ProductSalesRow>,
        loading: Boolean
    ): ManagementUiState = state.copy(
        loading = loading,
        updatedAt = updatedAt,
        productSales = productSales
    )
}
