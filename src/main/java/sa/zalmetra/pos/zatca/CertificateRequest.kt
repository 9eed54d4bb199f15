/*
 * Requests a certificate through the onboarding engine on the IO dispatcher and shows a success
 * message that differs between production and simulation, or the error text on failure. The
 * characters are then wiped, and the state and busy flags refreshed.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCertificateRequest(
    checkAccess: suspend () -> Unit, production: Boolean, chars: CharArray,
    engine: SimulationOnboarding, message: MutableState<String>,
    state: MutableState<String>, busy: MutableState<Boolean> ) {
    // A failing access check throws before the request, so nothing is sent, and its message
    // becomes the shown text.
    try { checkAccess(); withContext(Dispatchers.IO) { engine.requestCertificate(chars) }
        message.value = if (production) {
            "استُلمت شهادة الامتثال من الهيئة وحُفظت مشفرة. أكمل فحوص المستندات والشهادة النهائية."
        } else {
            "استُلمت شهادة الامتثال للمحاكاة وحُفظت مشفرة. اختبارات المستندات والتجهيز النهائي لم تكتمل بعد."
        } }
    catch (error: Exception) { message.value = error.message ?: "تعذر طلب الشهادة" }
    // Wipe the entered characters whatever the outcome
    finally { chars.fill('\u0000'); state.value = engine.state(); busy.value = false }
}
