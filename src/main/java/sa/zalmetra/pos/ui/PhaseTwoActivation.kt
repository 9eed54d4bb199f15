/*
 * Requests phase-two fiscal activation for a user and writes the outcome text into the given UI
 * state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.shared.tr

internal suspend fun phaseTwoActivation(
    repository: FiscalModeRepository,
    userId: String,
    message: MutableState<String?>,
) {
    val result = runCatching {
        repository.requestActivation(FiscalMode.PHASE_TWO, userId)
        tr("تم تفعيل المرحلة الثانية")
    }
    // A failure whose exception message is null leaves the state null.
    message.value = result.exceptionOrNull()?.message ?: result.getOrNull()
}
