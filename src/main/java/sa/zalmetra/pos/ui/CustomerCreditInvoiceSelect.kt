/*
 * Used as a click callback, it selects this debt's invoice by writing its id into the shared
 * state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.OrdinaryCreditBalance

internal class CustomerCreditInvoiceSelect(
    private val debt: OrdinaryCreditBalance,
    private val invoiceIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        invoiceIdState.value = debt.invoiceId
    }
}
