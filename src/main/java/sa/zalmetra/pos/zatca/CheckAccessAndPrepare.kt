/*
 * Runs an access check, then builds a SimulationProfile from the form fields and has the engine
 * prepare it on the IO dispatcher. Afterwards it publishes the engine state and a status message.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.FiscalConfigEntity

suspend fun checkAccessAndPrepare(
    checkAccess: suspend () -> Unit,
    engine: SimulationOnboarding,
    unit: FiscalConfigEntity,
    common: MutableState<String>,
    name: MutableState<String>,
    vat: MutableState<String>,
    branch: MutableState<String>,
    location: MutableState<String>,
    industry: MutableState<String>,
    type: MutableState<String>,
    state: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // If this throws, preparation is skipped and the exception's message, or a fixed fallback
        // text, is shown instead.
        checkAccess()
        withContext(Dispatchers.IO) {
            // VAT and type are passed as entered, while the other text fields are trimmed first.
            engine.prepare(
                SimulationProfile(
                    unit.unitId,
                    common.value.trim(),
                    name.value.trim(),
                    vat.value,
                    branch.value.trim(),
                    location.value.trim(),
                    industry.value.trim(),
                    type.value
                )
            )
        }
        state.value = engine.state()
        message.value = "حُفظ CSR ومفتاحه مشفرًا على الجهاز. لا تفعيل للمبيعات الضريبية."
    } catch (e: Exception) {
        message.value = e.message ?: "تعذر التجهيز"
    } finally {
        // Runs on both success and failure, so the busy flag is always cleared when this call
        // returns.
        busy.value = false
    }
}
