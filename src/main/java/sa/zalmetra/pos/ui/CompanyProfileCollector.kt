/*
 * Copies each emitted company profile's service types into the view model and may reset the order
 * type.
 */
package sa.zalmetra.pos.ui

import kotlinx.coroutines.flow.FlowCollector
import sa.zalmetra.pos.data.CompanyProfileEntity

private class CompanyProfileCollector(
    private val viewModel: PosViewModel,
) : FlowCollector<CompanyProfileEntity?> {
    override suspend fun emit(value: CompanyProfileEntity?) {
        // A null profile stores an empty string, not null.
        viewModel.serviceTypesJson = value?.serviceTypesJson.orEmpty()
        // The reset happens only with an empty cart, no manual service choice and no source order.
        if (viewModel.cart.value.isEmpty() && !viewModel.serviceChosenManually && viewModel.sourceOrderId == null) {
            viewModel.orderType.value = viewModel.preferredOrderType()
        }
    }
}
