/*
 * Routes point-of-sale events from a flow into Compose UI state by opening the shift dialog,
 * storing the completed sale for display, or showing snackbar messages. Snackbar calls are
 * launched on the given scope because showSnackbar suspends until the snackbar is dismissed, and
 * awaiting it inline would hold up collection of later events.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

internal class PosEventCollector(
    private val viewModel: PosViewModel,
    private val scope: CoroutineScope,
    private val showShiftDialog: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val completedSale: MutableState<PosEvent.SaleCompleted?>
) : FlowCollector<PosEvent> {
    override suspend fun emit(value: PosEvent) {
        when (value) {
            is PosEvent.OpenShiftRequired -> {
                // Only users with the shifts permission get the dialog; everyone else sees a
                // localized notice instead.
                if (viewModel.hasPermission(AppPermission.SHIFTS)) {
                    showShiftDialog.value = true
                } else {
                    scope.launch {
                        snackbar.showSnackbar(
                            tr("يجب فتح مناوبة أولًا؛ اطلب صلاحية المناوبات من مدير النظام")
                        )
                    }
                }
            }

            is PosEvent.SaleCompleted -> completedSale.value = value
            is PosEvent.Message -> scope.launch {
                snackbar.showSnackbar(value.text)
            }
        }
    }
}
