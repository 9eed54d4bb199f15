/*
 * Retries the confirmation upload and reports the result in a shared message state.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.MutableState
import sa.zalmetra.shared.tr

internal suspend fun sendConfirmationRetry(
    service: OnlineActivation,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        service.retryConfirmation()
        message.value = tr("تم إرسال تأكيد التطبيق")
    } catch (_: Exception) {
        // a failed upload only reports the error; the local license stays as it is
        message.value = tr("تعذر رفع التأكيد الآن؛ الترخيص المحلي محفوظ")
    } finally {
        // In finally, so the busy flag clears on success, failure or cancellation.
        busy.value = false
    }
}
