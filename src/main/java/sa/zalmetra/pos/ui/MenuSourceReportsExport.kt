/*
 * Runs one report export: authorize, write the frozen snapshot on the IO dispatcher, and turn any
 * non-cancellation failure into an error text from tr.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.tr

/**
 * Exports the frozen snapshot after runtime authorization; the file itself is written on the IO dispatcher.
 */
internal suspend fun exportMenuSourceReport(
    authorize: suspend () -> Unit, exporting: MutableState<Boolean>, snapshot: Export,
    context: Context, uri: Uri, error: MutableState<String?>,
) {
    exporting.value = true
    try {
        authorize()
        withContext(Dispatchers.IO) {
            writeMenuSourceReport(snapshot, authorize, context, uri)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing the export error.
        throw e
    } catch (e: Exception) {
        error.value = tr("تعذر تصدير التقرير؛ تحقق من الصلاحية ومكان الحفظ")
    } finally {
        // Cleared on success, failure and cancellation alike.
        exporting.value = false
    }
}
