/*
 * Asks the online service to check activation and shows the text it returns, or a fallback message
 * on failure. Each license value the service yields goes through previewLicenseValue.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.MutableState

internal suspend fun checkActivation(
    service: OnlineActivation,
    manager: ActivationManager,
    onLicense: (String) -> Unit,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        message.value =
            service.check { value ->
                previewLicenseValue(manager, onLicense, value)
            }
    } catch (error: Exception) {
        message.value = "تعذر التحقق؛ حاول لاحقًا أو استخدم التفعيل اليدوي"
    } finally {
        // busy is cleared on both success and failure.
        busy.value = false
    }
}
