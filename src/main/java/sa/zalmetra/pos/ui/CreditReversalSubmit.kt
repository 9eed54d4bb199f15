/*
 * Reverses a recorded credit collection. On success it closes the dialog; on failure it shows the
 * error message. In both cases it then clears the busy flag.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.OrdinaryCreditBalance
import sa.zalmetra.pos.data.OrdinaryCreditCollection
import sa.zalmetra.shared.tr

internal class CreditReversalSubmit(
    private val vm: PosViewModel,
    private val row: OrdinaryCreditCollection,
    private val debt: OrdinaryCreditBalance,
    private val dismiss: () -> Unit,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The key is built from the original request key, so the same row always yields the same
        // reversal key: requestKey abc gives reverse-abc.
        val result = runCatching {
            vm.submitCreditReversal(
                key = "reverse-${row.requestKey}",
                original = row.requestKey,
                description = tr("رد تحصيل فاتورة {0}", debt.invoiceNumber),
            )
        }
        if (result.isSuccess) dismiss()
        result.exceptionOrNull()?.let { errorState.value = it.message }
        busyState.value = false
    }
}
