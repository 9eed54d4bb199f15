/*
 * Opens an output stream for the document through the content resolver and fills it with either
 * the pack's PDF lines or its encoded sheets. The use block closes the stream even if writing
 * fails.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri

import sa.zalmetra.pos.reporting.ReportWorkbook
import sa.zalmetra.pos.reporting.TaxAuditPack

// Writes the tax audit pack to the chosen document, as PDF or workbook.
internal suspend fun exportTaxAudit(
    checkAccess: suspend () -> Unit,
    context: Context,
    uri: Uri,
    pdf: Boolean,
    snapshot: TaxAuditPack
) {
    // Access is checked again before anything is written.
    checkAccess()
    // If the provider returns no stream, the export stops here with IllegalArgumentException, and
    // nothing is written.
    val stream =
        context.contentResolver.openOutputStream(uri)
            ?: throw IllegalArgumentException("Required value was null.")
    stream.use { out ->
        if (pdf) FinancialReportExport.writePdf(snapshot.pdfLines, out)
        else out.write(ReportWorkbook.encode(snapshot.sheets))
    }
}
