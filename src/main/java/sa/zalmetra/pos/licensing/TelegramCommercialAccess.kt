package sa.zalmetra.pos.licensing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Whether Telegram features may be used: once a license has been recorded the Telegram grant
 * decides, before that an eligible trial allows them. */
class TelegramCommercialAccess(
    private val commercial: CommercialAccess,
    private val activation: ActivationManager,
    scope: CoroutineScope,
) {
    val available: StateFlow<Boolean> = combine(
        commercial.status,
        activation.telegramAvailable,
        activation.licenseRecorded,
    ) { status, telegram, licenseRecorded ->
        if (!licenseRecorded) {
            status.mode == CommercialMode.TRIAL && status.trialEligible
        } else {
            telegram
        }
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /** A recorded license needs the Telegram grant; otherwise only an eligible trial is allowed. */
    suspend fun allowed(): Boolean {
        if (activation.hasRecordedLicense()) return activation.telegramGranted()
        val status = commercial.currentStatus()
        return !activation.hasRecordedLicense() && status.mode == CommercialMode.TRIAL &&
            status.trialEligible
    }

    /** Licensed mode needs the Telegram grant, trial mode an eligible trial without a recorded
     * license; every other mode is refused. */
    suspend fun queriesAllowed(): Boolean {
        val status = commercial.currentStatus()
        return when (status.mode) {
            CommercialMode.LICENSED -> activation.telegramGranted()
            CommercialMode.TRIAL ->
                !activation.hasRecordedLicense() && status.trialEligible
            else -> false
        }
    }
}
