/*
 * Swaps a new list of print routes into a copy of the management state, changing nothing else.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PrintRouteEntity

private class ManagementPrintingUpdate : suspend (ManagementUiState, List<PrintRouteEntity>) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        printRoutes: List<PrintRouteEntity>
    ): ManagementUiState = state.copy(printRoutes = printRoutes)
}
