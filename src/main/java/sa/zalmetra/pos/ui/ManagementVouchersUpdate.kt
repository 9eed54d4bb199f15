/*
 * Returns a copy of the management state with its voucher list replaced by the given list.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.VoucherEntity

private class ManagementVouchersUpdate : suspend (ManagementUiState, List<VoucherEntity>) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        vouchers: List<VoucherEntity>
    ): ManagementUiState = state.copy(vouchers = vouchers)
}
