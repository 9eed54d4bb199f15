/*
 * Keeps a set of Compose state holders in step with the fiscal issuance service. The act function
 * raises a busy flag and launches a coroutine. That coroutine checks development access for the
 * user, runs the supplied step, and shows either its returned text or the failure message. It then
 * re-reads every flag through refresh before clearing busy. The openLinking function starts
 * onboarding for the same user.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

// Helpers for the renewal card: refreshing its state from the issuance service, running an
// action with a busy flag and a result message, and opening the onboarding screen.
private suspend fun refresh(
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    local: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    expired: MutableState<Boolean>,
    stateLabel: MutableState<String>,
    pending: MutableState<Int>,
) {
    local.value = issuance.unitOwnedHere(entity)
    ready.value = issuance.unitReadyHere(entity)
    expired.value = issuance.certificateUnusable()
    stateLabel.value = issuance.renewalState()
    pending.value = issuance.pendingCount()
}

private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repository: FiscalModeRepository,
    user: String,
    msg: MutableState<String>,
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    local: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    expired: MutableState<Boolean>,
    stateLabel: MutableState<String>,
    pending: MutableState<Int>,
    block: suspend () -> String,
) {
    busy.value = true
    scope.launch {
        // Any exception, including a refused access check, becomes the message. The tr fallback is
        // used only when the exception carries no message.
        msg.value = runCatching {
            repository.requireDevelopmentAccess(user)
            block()
        }.getOrElse {
            it.message ?: tr("تعذر إكمال الخطوة")
        }
        // Refresh runs after success or failure alike, so busy clears only once the state values
        // are current.
        refresh(issuance, entity, local, ready, expired, stateLabel, pending)
        busy.value = false
    }
}

private fun openLinking(context: Context, user: String) {
    // The activity is named by a string, so renaming that class breaks this call at runtime, not
    // compile time.
    context.startActivity(
        Intent().setClassName(context, "sa.zalmetra.pos.zatca.SimulationOnboardingActivity")
            .putExtra("user", user)
    )
}
