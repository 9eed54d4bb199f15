/*
 * Reserves the phase two unit through the repository and puts the outcome text into messageState.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.shared.tr

/**
 * حجز وحدة المرحلة الثانية. يضبط حالة الحجز عند النجاح،
 * ويعرض رسالة النجاح أو رسالة الخطأ.
 */
internal suspend fun preparePhaseTwo(
    repository: FiscalModeRepository,
    userId: String,
    preparedState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    messageState.value = runCatching {
        repository.preparePhaseTwoUpgrade(userId)
        // This runs only after preparePhaseTwoUpgrade returns normally, so a failure leaves
        // preparedState as it was.
        preparedState.value = true
        tr("حُجزت وحدة المرحلة الثانية. اربطها الآن بـ CSR وOTP.")
    }.getOrElse { failure ->
        failure.message
    }
}
