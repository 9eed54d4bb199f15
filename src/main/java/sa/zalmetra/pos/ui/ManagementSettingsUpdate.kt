/*
 * Copies the tax, loyalty, company and report settings from one settings bundle into the
 * management state in a single step.
 */
package sa.zalmetra.pos.ui

private class ManagementSettingsUpdate : suspend (ManagementUiState, PosViewModel.SettingsBundle) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        bundle: PosViewModel.SettingsBundle
    ): ManagementUiState =
        state.copy(tax = bundle.tax, loyalty = bundle.loyalty, company = bundle.company, report = bundle.report)
}
