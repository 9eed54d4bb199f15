/*
 * Checks access for the financial flag, then writes the snapshot to the URI: its text lines as a
 * PDF, or its sheets as an encoded workbook.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri

import sa.zalmetra.pos.reporting.ReportWorkbook

internal suspend fun exportPurchaseFinancialReports(
    checkAccess: suspend (Boolean) -> Unit,
    financial: Boolean,
    context: Context,
    uri: Uri,
    pdf: Boolean,
    snapshot: Pair<List<String>, List<ReportWorkbook.Sheet>>,
) {
    checkAccess(financial)
    // requireNotNull throws if no stream is returned; use closes the stream even when writing
    // throws.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
        if (pdf) {
            FinancialReportExport.writePdf(snapshot.first, output)
        } else {
            output.write(ReportWorkbook.encode(snapshot.second))
        }
    }
}
