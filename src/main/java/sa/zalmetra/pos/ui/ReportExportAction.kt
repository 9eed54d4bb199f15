/*
 * Runs one report export for the UI. It raises the exporting flag, checks access, writes the file
 * on the IO dispatcher, then sets a success or failure message. Access is checked both here and
 * inside the writer, so a denial at either point ends in the failure message.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.reporting.ReportWorkbook
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun Context.runReportExport(
    exporting: MutableState<Boolean>,
    checkExportAccess: suspend () -> Unit,
    issuance: FiscalIssuance?,
    snapshot: (List<FiscalDocumentState>) -> List<ReportWorkbook.Sheet>,
    context: Context,
    uri: Uri,
    exportRange: MutableState<Pair<Long, Long>>,
    exportMessage: MutableState<String>,
) {
    exporting.value = true
    try {
        checkExportAccess()
        // Reading, encoding and writing run off the caller's thread, and the message below is set
        // only after the write has returned.
        withContext(Dispatchers.IO) {
            writeReportExport(issuance, snapshot, checkExportAccess, context, uri, exportRange)
        }
        exportMessage.value = tr("تم تصدير تقرير الفترة إلى Excel")
    } catch (_: Exception) {
        exportMessage.value = tr("تعذر تصدير التقرير؛ تحقق من الصلاحية ومكان الحفظ")
    } finally {
        // Clearing the flag in finally means it drops after success and after any exception alike.
        exporting.value = false
    }
}
