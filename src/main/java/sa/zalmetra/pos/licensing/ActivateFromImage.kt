/*
 * Activates a license from a picked image: the QR text is read on the IO dispatcher, then passed
 * with the screen's state holders to activate. Any exception ends in a message asking for a
 * clearer image.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateFromImage(
    context: Context,
    uri: Uri,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    manager: ActivationManager,
    busy: MutableState<Boolean>,
    onlineBusy: MutableState<Boolean>,
    fileBusy: MutableState<Boolean>,
    message: MutableState<String>,
    service: OnlineActivation,
    recorded: State<Boolean>,
    pendingInfo: MutableState<ActivationManager.LicenseInfo?>,
    pendingLicense: MutableState<String?>,
    saveExternalCopyOverride: () -> Unit,
    fileBackup: LicenseFileBackup,
    lastVerified: MutableLongState,
    code: MutableState<String>,
) {
    // Marks the screen busy for the duration of the IO read.
    busy.value = true
    try {
        val decoded = withContext(Dispatchers.IO) { readQrFromImage(context, uri) }
        // Cleared before activate, which receives the same busy state as a parameter.
        busy.value = false
        activate(
            focusManager, keyboard, scope, manager, busy, onlineBusy, fileBusy, message,
            service, recorded, pendingInfo, pendingLicense, saveExternalCopyOverride,
            fileBackup, lastVerified, code, decoded,
        )
    } catch (_: Exception) {
        // Cleared here as well, because a failed read skips the reset above.
        busy.value = false
        message.value = "تعذر قراءة QR من الصورة؛ اختر صورة واضحة لكود التفعيل"
    }
}
