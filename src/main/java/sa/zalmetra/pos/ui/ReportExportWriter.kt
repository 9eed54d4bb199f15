/*
 * Builds a report workbook from the fiscal document states in the chosen range and writes its
 * bytes to the given content URI. Fetching and encoding finish before access is checked again and
 * the output stream is opened.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.reporting.ReportWorkbook
import sa.zalmetra.pos.zatca.FiscalIssuance

internal suspend fun Context.writeReportExport(
    issuance: FiscalIssuance?,
    snapshot: (List<FiscalDocumentState>) -> List<ReportWorkbook.Sheet>,
    checkExportAccess: suspend () -> Unit,
    context: Context,
    uri: Uri,
    exportRange: MutableState<Pair<Long, Long>>,
) {
    val range = exportRange.value
    // With no issuance the report is encoded from an empty list, so the export still writes a
    // workbook instead of failing.
    val documentStates = issuance?.let {
        it.documentStates(range.first, range.second)
    }.orEmpty()
    val bytes = ReportWorkbook.encode(snapshot(documentStates))
    // Access is checked again right before anything is written to the target.
    checkExportAccess()
    // A null stream throws here, and runReportExport's catch turns that into its failure message.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(bytes) }
}
