/*
 * Drives the point-of-sale screen's sign-in and backup actions and reports each outcome to the UI
 * as a message sent through eventChannel. Sign-in and first-admin setup share the authenticating
 * flag, which rejects overlapping attempts; login clears it whether it succeeds or fails. A
 * successful login publishes the user in activeUser before activation runs. Backup and
 * product-copy actions check a permission before touching storage, so they expect a signed-in
 * user.
 */
package sa.zalmetra.pos.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.OfflinePasswordRecovery
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.shared.tr

class PosViewModel(
    private val backupService: BackupService,
    private val passwordRecovery: OfflinePasswordRecovery?,
    private val savedSession: SavedSession?
) : ViewModel() {

    val activeUser = MutableStateFlow<UserEntity?>(null)
    val authenticating = MutableStateFlow(false)
    /**
     * This is a default rendezvous channel, so each send suspends until the UI receives the event.
     * Messages are not dropped, but the sending coroutine waits while nothing is collecting.
     */
    val eventChannel = Channel<PosEvent>()

    fun restoreFiscalDeviceBackup(uri: Uri) = launchOperation(
        tr("تم فحص نسخة الجهاز الضريبي؛ أعد فتح التطبيق، ثم اربط وحدة جديدة بـ OTP جديد من الفوترة الإلكترونية")
    ) { authorize(AppPermission.BACKUP); backupService.stageRestore(uri, replaceExisting = true, actorUserId = requireUser().id) }

    fun exportProductsCopy(uri: Uri) = launchOperation(tr("تم حفظ نسخة المنتجات")) {
        authorize(AppPermission.BACKUP); getProductsCopy().export(uri)
    }

    fun restoreProductsCopy(uri: Uri) {
        viewModelScope.launch {
            runCatching {
                // Both BACKUP and PRODUCTS are required because restoring writes product data. If
                // either check throws, the flow lands in onFailure and the error becomes a
                // message.
                authorize(AppPermission.BACKUP); authorize(AppPermission.PRODUCTS)
                getProductsCopy().restore(uri, requireUser().id)
            }.onSuccess {
                // The counts fill {0}, {1} and {2} as added, updated and skipped. For example, 3,
                // 5 and 1 gives three new, five updated and one skipped.
                eventChannel.send(PosEvent.Message(tr("تم استرجاع نسخة المنتجات: {0} جديد، {1} محدث، {2} متجاوز لتعارض الرقم أو الباركود", it.added, it.updated, it.skipped)))
            }.onFailure { eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إكمال العملية"))) }
        }
    }

    suspend fun createShareableBackup(): Uri {
        authorize(AppPermission.BACKUP)
        return backupService.createShareableBackup()
    }

    fun createInitialAdmin(pin: String) {
        // Ignore repeated taps while an authentication is already running
        if (authenticating.value) {
            return
        }
        authenticating.value = true
        viewModelScope.launch { runInitialAdminSetup(pin) }
    }

    fun login(identity: String, password: String) {
        // Ignore repeated taps while an authentication is already running
        if (authenticating.value) {
            return
        }
        authenticating.value = true
        viewModelScope.launch {
            // Any exception during the lookup becomes null, so a lookup error and wrong
            // credentials show the same message.
            val user = runCatching {
                withContext(Dispatchers.IO) { findUser(identity, password) }
            }.getOrNull()

            if (user == null) {
                eventChannel.send(PosEvent.Message(tr("بيانات الدخول غير صحيحة")))
                authenticating.value = false
                return@launch
            }

            activeUser.value = user
            // activeUser stays set even if activation fails. Only the saved session is cleared,
            // and the welcome message is still sent.
            val activation = runCatching {
                withContext(Dispatchers.IO) { activate(user) }
            }
            if (activation.isFailure) {
                savedSession?.clear()
            }
            eventChannel.send(PosEvent.Message(tr("مرحبًا {0}", user.displayName)))
            authenticating.value = false
        }
    }

    suspend fun recoveryRequest(userId: String): String =
        withContext(Dispatchers.IO) { requireNotNull(passwordRecovery).request(userId) }

    suspend fun recoveryReset(request: String, code: String, pin: String) {
        withContext(Dispatchers.IO) { resetPasswordRecovery(pin, request, code) }
    }

}
