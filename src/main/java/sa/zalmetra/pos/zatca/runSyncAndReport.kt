/*
 * Refreshes the setup and reports the outcome in message: it relinks with the current eligibility,
 * or, when no linker is given, syncs the company instead.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState

suspend fun runSyncAndReport(
    checkAccess: suspend () -> Unit,
    finishLinking: (suspend (Boolean) -> List<String>)?,
    syncCompany: (suspend () -> Unit)?,
    eligible: MutableState<Boolean>,
    linkResult: MutableState<List<String>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        checkAccess()
        if (finishLinking != null) {
            linkResult.value = finishLinking(eligible.value)
            message.value = if (linkResult.value.isEmpty()) {
                "تم حفظ التجهيز؛ يمكنك متابعة التفعيل."
            } else {
                "التفعيل يحتاج: ${linkResult.value.joinToString("، ")}"
            }
        } else {
            // If both callbacks are null, requireNotNull throws here, and the catch below reports
            // that exception's message.
            requireNotNull(syncCompany)()
            message.value = "تم تحديث صفحة المنشأة وبيانات التجهيز دون تغيير نسبة الضريبة أو تفعيل الفوترة"
        }
    } catch (e: Exception) {
        // Unlike the link path, this leaves linkResult at its previous value on failure.
        message.value = e.message ?: "تعذرت مزامنة بيانات المنشأة"
    } finally {
        busy.value = false
    }
}
