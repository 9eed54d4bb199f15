/*
 * Builds a workbook from the snapshot, encodes it to bytes, then writes them to the chosen URI.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import sa.zalmetra.pos.reporting.MenuSourceReport
import sa.zalmetra.pos.reporting.ReportWorkbook

internal suspend fun writeMenuSourceReport(
    snapshot: Export,
    authorize: suspend () -> Unit,
    context: Context,
    uri: Uri
) {
    val workbook = MenuSourceReport.workbook(snapshot.rows, snapshot.from, snapshot.to, snapshot.query)
    val bytes = ReportWorkbook.encode(workbook)
    // Runs after encoding and before the stream opens, so if it throws, nothing is written.
    authorize()
    // A null stream throws here; use closes the stream even if write fails.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { output -> output.write(bytes) }
}
