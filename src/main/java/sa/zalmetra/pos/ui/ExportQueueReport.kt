/*
 * Builds the queue report bytes from the issuance and writes them to the chosen document, both on
 * the IO dispatcher. Any failure becomes a message, the outcome text goes into note, and busy is
 * cleared on every path.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

/**
 * Writes the queue report into the chosen document. It carries the documents,
 * the chain, the authority responses and the signed XML, without keys or secrets.
 */
suspend fun exportQueueReport(
    issuance: FiscalIssuance,
    context: Context,
    uri: Uri,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) = runCatching {
    // The whole report is built before the write starts, so a failure while building skips
    // writeReport entirely.
    val bytes = withContext(Dispatchers.IO) { fiscalReportBytes(issuance) }
    withContext(Dispatchers.IO) { writeFiscalReportToUri(context, uri, bytes) }
    tr("حُفظ تقرير الفوترة: المستندات والسلسلة وردود الهيئة وXML الموقّع، دون مفاتيح أو أسرار")
}.getOrElse { it.message ?: tr("تعذر حفظ التقرير") }.let { note.value = it }.also { busy.value = false }
