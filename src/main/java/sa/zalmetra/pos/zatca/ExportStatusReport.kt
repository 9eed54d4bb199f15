/*
 * Writes the engine's diagnostic, formatted by toString(2), as UTF-8 to the given URI after an
 * access check.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportStatusReport(
    checkAccess: suspend () -> Unit, context: Context, uri: Uri,
    engine: SimulationOnboarding, message: MutableState<String> ) {
    // A null stream fails the !!, and like any access or write error it only yields the fixed
    // failure message.
    try { checkAccess(); withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(engine.diagnostic().toString(2).toByteArray(Charsets.UTF_8)) } }
        message.value = "حُفظ تقرير حالة الربط دون OTP أو مفاتيح أو أسرار" }
    catch (_: Exception) { message.value = "تعذر حفظ تقرير الحالة" }
}
