/*
 * Asks the repository to activate the chosen fiscal mode for a user, then reports success or the
 * failure's message.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.shared.tr

suspend fun requestActivation(
    repository: FiscalModeRepository,
    userId: String,
    target: MutableState<FiscalMode>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val mode = target.value
        repository.requestActivation(mode, userId)
        message.value = tr("تم التفعيل. الفواتير التالية تصدر ضريبية.")
    } catch (error: Exception) {
        // A failure without a message sets null, clearing earlier text.
        message.value = error.message
    } finally {
        // Runs on success and failure alike; nothing here sets busy true.
        busy.value = false
    }
}
