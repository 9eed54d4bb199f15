/*
 * Sends the edited preparation fields, confirmation flag and chosen mode to the repository, then
 * reports success or the failure's message and clears the busy flag.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.shared.tr

suspend fun savePreparation(
    repository: FiscalModeRepository,
    userId: String,
    target: MutableState<FiscalMode>,
    name: MutableState<String>,
    vat: MutableState<String>,
    address: MutableState<String>,
    identifier: MutableState<String>,
    confirmed: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // All values are read once at call time, so edits made while saving are not included.
        val mode = target.value
        repository.savePreparation(
            mode,
            name.value,
            vat.value,
            address.value,
            identifier.value,
            confirmed.value,
            userId
        )
        message.value = tr("تم حفظ التجهيز دون تفعيل أو تغيير الفواتير السابقة.")
    } catch (error: Exception) {
        message.value = error.message
    } finally {
        // Runs on every path; nothing here sets busy true.
        busy.value = false
    }
}
