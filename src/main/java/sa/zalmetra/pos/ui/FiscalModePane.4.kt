/*
 * Shows a fiscal-mode renewal card in Compose. RenewalCard keeps its UI state in remembered
 * MutableState holders and refreshes them through renewalCardRefresh whenever the unit id changes.
 * It draws nothing until that refresh sets the shown flag. The button actions start repository
 * calls in the composition's coroutine scope and write the results back into the shared holders,
 * and small helpers read and write each holder's value.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.FiscalIssuance

/**
 * Keeps busy true while beginPhaseTwoUpgrade runs, then shows the text it returns as the message.
 */
private fun phaseTwoUpgradeAction1(
    scope: CoroutineScope,
    repository: FiscalModeRepository,
    userId: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    scope.launch {
        busy.value = true
        message.value = repository.beginPhaseTwoUpgrade(userId)
        busy.value = false
    }
}

/**
 * Wraps the export in the same busy flag but writes no message, so the previous message stays on
 * screen.
 */
private fun phaseTwoUpgradeAction2(
    scope: CoroutineScope,
    repository: FiscalModeRepository,
    userId: String,
    context: Context,
    busy: MutableState<Boolean>
) {
    scope.launch {
        busy.value = true
        repository.exportPhaseTwoRequest(context, userId)
        busy.value = false
    }
}

private fun phaseTwoUpgradeAction3(
    scope: CoroutineScope,
    repository: FiscalModeRepository,
    message: MutableState<String>
) {
    // Only replaces the message with the status text; busy is not touched.
    scope.launch {
        message.value = repository.phaseTwoStatus()
    }
}

// Closes the confirmation dialog before sending the prepared upgrade.
private fun phaseTwoUpgradeAction4(
    scope: CoroutineScope,
    dialogShown: MutableState<Boolean>,
    repository: FiscalModeRepository,
    userId: String,
    sent: MutableState<Boolean>
) {
    dialogShown.value = false
    scope.launch {
        // sent becomes true only when the returned result is a success; the failure itself is not
        // kept.
        sent.value = repository.sendPhaseTwoPrepared(userId).isSuccess
    }
}

@Composable
private fun RenewalCard(
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    repository: FiscalModeRepository,
    userId: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Because shown and published are keyed on entity.unitId, they start again at false for a new
    // unit, while the unkeyed holders below keep their values across units.
    val shown = remember(entity.unitId) { mutableStateOf(false) }
    val published = remember(entity.unitId) { mutableStateOf(false) }
    val previousEnded = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("NONE") }
    val letter = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val lastError = remember { mutableStateOf<String?>(null) }
    val queued = remember { mutableStateOf(0) }
    // The effect restarts when unitId changes, which cancels any refresh still running for the
    // previous unit.
    LaunchedEffect(entity.unitId) {
        renewalCardRefresh(issuance, entity, shown, published, previousEnded, status, queued)
    }
    // Nothing is drawn until the refresh reports that this unit owns a renewal.
    if (!isRenewalShown(shown)) return
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        // The content gets every holder plus the card's scope (this), so it can both read and
        // change the state that the refresh fills.
        renewalCardContent(scope, repository, userId, shown, issuance, entity, published, context, queued, status, message, busy, lastError, previousEnded, this)
    }
}

/**
 * Because these holders come from mutableStateOf, writes from coroutines make RenewalCard
 * recompose.
 */
private fun isRenewalShown(state: MutableState<Boolean>): Boolean = state.value

private fun setRenewalShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRenewalPublished(state: MutableState<Boolean>): Boolean = state.value

private fun setRenewalPublished(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPreviousEnded(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviousEnded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun renewalStatus(state: MutableState<String>): String = state.value

private fun renewalLetter(state: MutableState<String>): String = state.value

/**
 * Unlike the other accessors, this one is internal, so code elsewhere in the module can read the
 * message.
 */
internal fun renewalMessage(state: MutableState<String>): String = state.value

private fun isRenewalBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setRenewalBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun renewalError(state: MutableState<String?>): String? = state.value

/**
 * queued starts at 0 until the refresh sets it.
 */
private fun renewalQueued(state: MutableState<Int>): Int = state.value

private fun setRenewalQueued(state: MutableState<Int>, value: Int) {
    state.value = value
}
