/*
 * Submits a customer credit collection for one invoice, reading the account and description states
 * at call time. On success it closes the dialog; on failure it shows the error message. In both
 * cases it then clears the busy flag.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.OrdinaryCreditBalance

internal class CreditCollectionSubmit(
    private val vm: PosViewModel,
    private val key: String,
    private val debt: OrdinaryCreditBalance,
    private val minor: Long?,
    private val accountState: MutableState<String?>,
    private val descriptionState: MutableState<String>,
    private val dismiss: () -> Unit,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A null minor fails inside runCatching, so it appears as an error message instead of
        // escaping this call.
        val result = runCatching {
            vm.submitCustomerCredit(
                key = key,
                invoice = debt.invoiceId,
                account = requireNotNull(accountState.value),
                amount = requireNotNull(minor),
                description = descriptionState.value,
            )
        }
        if (result.isSuccess) dismiss()
        result.exceptionOrNull()?.let { errorState.value = it.message }
        busyState.value = false
    }
}
