/*
 * Reads the activation file the user picked and passes its text to activate,
 * together with all the pane's shared state and dependencies. The read runs on the IO dispatcher.
 * A failure of any kind, including a null stream, leaves the pane's message set to a read-error
 * string, and nothing is activated.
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

internal class ActivationPaneImportAction(
    private val context: Context,
    private val uri: Uri,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val manager: ActivationManager,
    private val busy: MutableState<Boolean>,
    private val onlineBusy: MutableState<Boolean>,
    private val fileBusy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val service: OnlineActivation,
    private val recorded: State<Boolean?>,
    private val pendingInfo: MutableState<ActivationManager.LicenseInfo?>,
    private val pendingLicense: MutableState<String?>,
    private val saveExternalCopyOverride: (() -> Unit)?,
    private val fileBackup: LicenseFileBackup,
    private val lastVerified: MutableLongState,
    private val code: MutableState<String>,
) {
    /**
     * This suspends, so it must be called from a coroutine. The result is handled in one of two
     * ways: either the success branch or the failure branch runs, never both.
     */
    suspend operator fun invoke() {
        val r = runCatching {
            // `runCatching` also catches the null-pointer exception thrown by `!!` when the
            // resolver returns no stream.
            withContext(Dispatchers.IO) {
                // Reads the picked activation file as text.
                context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            }
        }
        // The whole file text goes in as the last argument, and every shared state object is
        // passed through unchanged.
        r.onSuccess { activate(focusManager, keyboard, scope, manager, busy, onlineBusy, fileBusy, message, service, recorded, pendingInfo, pendingLicense, saveExternalCopyOverride, fileBackup, lastVerified, code, it) }
        r.onFailure { message.value = "تعذر قراءة ملف التفعيل" }
    }
}
