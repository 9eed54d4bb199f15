/*
 * Creates the first administrator from a PIN on the IO dispatcher, makes it the active user, and
 * sends either a localized confirmation or the error's message as one event.
 */
package sa.zalmetra.pos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.tr

internal suspend fun createInitialAdminBody(model: PosViewModel, pin: String) {
    val chars = pin.toCharArray()
    try {
        val admin = withContext(Dispatchers.IO) { model.operations.createInitialAdmin(chars) }
        model.activeUser.value = admin
        model.eventChannel.send(PosEvent.Message(tr("تم إنشاء مدير النظام")))
    } catch (error: Exception) {
        model.eventChannel.send(PosEvent.Message(error.message ?: tr("تعذر إعداد المدير")))
    } finally {
        // Both steps run on success or failure: the PIN's char copy is zeroed and authenticating
        // is reset to false.
        chars.fill('\u0000')
        model.authenticating.value = false
    }
}
