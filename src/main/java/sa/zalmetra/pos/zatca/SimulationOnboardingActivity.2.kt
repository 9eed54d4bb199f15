/*
 * Writes the engine's detailed diagnostic to a user-chosen content URI as UTF-8 JSON indented by
 * two spaces, then reports success or failure through the shared Compose message state.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportDetailedDiagnostic(context: Context, uri: Uri, engine: SimulationOnboarding, message: MutableState<String>, checkAccess: suspend () -> Unit) {
    try {
        // checkAccess runs first, so if it throws, nothing is written and the failure message is
        // shown; a null stream from openOutputStream also lands there.
        checkAccess()
        withContext(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)!!.use {
                it.write(engine.detailedDiagnostic().toString(2).toByteArray(Charsets.UTF_8))
            }
        }
        message.value = "حُفظ تشخيص تفصيلي للإدارة: شهادة عامة وCSR وعينات، دون المفتاح الخاص أو أسرار الاتصال"
    } catch (_: Exception) { message.value = "تعذر تصدير التشخيص التفصيلي" }
}
