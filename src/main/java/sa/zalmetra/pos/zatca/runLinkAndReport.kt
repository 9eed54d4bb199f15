/*
 * Runs the link step once from Compose state: it checks access first, then turns the list of
 * outstanding requirements that finishLinking returns into either a success message or a to-do
 * message, and keeps busy raised for the whole run.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState

suspend fun runLinkAndReport(
    unitReady: MutableState<Boolean>,
    activated: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    eligible: MutableState<Boolean>,
    linkResult: MutableState<List<String>>,
    message: MutableState<String>,
    finishLinking: (suspend (Boolean) -> List<String>)?,
    checkAccess: suspend () -> Unit
) {
    if (!unitReady.value || finishLinking == null || activated.value) return
    busy.value = true
    try {
        checkAccess()
        linkResult.value = finishLinking(eligible.value)
        message.value = if (linkResult.value.isEmpty()) {
            "نُقلت بيانات الوحدة المعتمدة إلى صفحة المنشأة وحُفظ تجهيز المرحلة الثانية تلقائيًا."
        } else {
            "نُقلت البيانات، لكن التفعيل يحتاج: ${linkResult.value.joinToString("، ")}"
        }
    } catch (e: Exception) {
        message.value = e.message ?: "تعذر نقل بيانات الوحدة"
        // A failure is also stored in linkResult, so after an error it holds exactly one entry.
        linkResult.value = listOf(message.value)
    } finally {
        busy.value = false
    }
}
