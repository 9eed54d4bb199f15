/*
 * The activation screen. It shows this device's request id and licence state and joins every way a
 * licence reaches the device: a code typed or pasted (a 12-digit temporary code is redeemed
 * online first), an activation file, a QR image, an online request, the device link code, a
 * recovery review and the licence-file folder. Each licence text they yield goes through activate:
 * with a licence already recorded it is verified and staged for the owner's review, otherwise
 * persist installs it, and ActivationManager's refusal becomes the message.
 */
package sa.zalmetra.pos.licensing

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * Keeps all of its state in remember locals and hands them to top-level helpers such as activate,
 * persist and runDirectCheck, which change them. Each card and action raises its own busy flag,
 * and anyBusy turns off most controls while any of those flags is set. The outcome of an
 * installation reaches the user twice: in the message line and in ActivationResult.
 */
@Composable
fun ActivationPane(
    manager: ActivationManager = (LocalContext.current.applicationContext as SmcoPosApplication).container.activation,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Both helpers are built again only when manager changes. They get the application context,
    // which lives longer than this composition.
    val service = remember(manager) { OnlineActivation(context.applicationContext, manager) }
    val fileBackup = remember(manager) { LicenseFileBackup(context.applicationContext, manager) }
    // Stays a State rather than a plain Boolean, so activate reads the value at the moment it
    // runs. A null value counts the same as false there.
    val recorded = manager.licenseRecorded.collectAsState()
    val description by manager.licenseDescription.collectAsState()
    // The pane's own flag, raised by activate, persist and the check, recover and confirmation
    // buttons. activate returns at once while it is true, but it ignores the other four flags.
    val busy = remember { mutableStateOf(false) }
    // Each card reports its own busy flag, so one card clearing its flag never re-enables another.
    val onlineBusy = remember { mutableStateOf(false) }
    val linkBusy = remember { mutableStateOf(false) }
    val recoveryBusy = remember { mutableStateOf(false) }
    val fileBusy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // This is the only value kept with rememberSaveable, so the typed code survives a
    // configuration change. The pending review, message and busy flags start over empty.
    val code = rememberSaveable { mutableStateOf("") }
    val pendingInfo = remember { mutableStateOf<ActivationManager.LicenseInfo?>(null) }
    val pendingLicense = remember { mutableStateOf<String?>(null) }
    // Starts at service.lastVerifiedAt(), and persist overwrites it with what
    // ActivationPanePersist returns. Zero hides the date line, so zero reads as never verified.
    val lastVerified = remember(service) { mutableLongStateOf(service.lastVerifiedAt()) }
    // Read once, when service is created. After that only runDirectCheck, which receives this
    // state, can change it.
    val recoveryRequired = remember(service) { mutableStateOf(service.deviceRecoveryRequired()) }
    val saveExternalCopy: () -> Unit = { fileBackup.saveIfConfigured() }
    // Worked out again on every recomposition. Any one operation in progress, for example fileBusy
    // set by the backup card, disables the text field and the pane's own buttons.
    val anyBusy = busy.value || onlineBusy.value || linkBusy.value || recoveryBusy.value || fileBusy.value
    // The common route for licence text from the typed code, a redeemed temporary code and the
    // online, recovery, backup and request-check cards. Each of them ends in activate with the
    // same shared state.
    val onLicense: (String) -> Unit = {
        activate(focusManager, keyboard, scope, manager, busy, onlineBusy, fileBusy, message, service, recorded,
            pendingInfo, pendingLicense, saveExternalCopy, fileBackup, lastVerified, code, it)
    }
    // OpenDocument gives null when the picker is cancelled, so a cancel does nothing and leaves
    // the message as it was.
    val importFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            ActivationPaneImportAction(context, uri, focusManager, keyboard, scope, manager, busy, onlineBusy, fileBusy, message,
                service, recorded, pendingInfo, pendingLicense, saveExternalCopy, fileBackup, lastVerified, code)()
        }
    }
    val importImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            activateFromImage(context, uri, focusManager, keyboard, scope, manager, busy, onlineBusy, fileBusy, message,
                service, recorded, pendingInfo, pendingLicense, saveExternalCopy, fileBackup, lastVerified, code)
        }
    }
    // The suggested file name is chosen when this launcher is called below: the request id plus
    // .smcolicense.
    val exportFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch { exportLicenseFile(context, uri, manager, message) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("تفعيل الجهاز"), style = MaterialTheme.typography.headlineSmall)
        Text(tr(description), Modifier.testTag("activation-description"))
        SelectionContainer { Text(tr("رقم الجهاز: {0}", manager.request), style = MaterialTheme.typography.bodySmall) }
        // Shows only the local calendar date in the system time zone. For example, two checks on
        // the same day look the same.
        if (lastVerified.longValue > 0) {
            val date = Instant.ofEpochMilli(lastVerified.longValue).atZone(ZoneId.systemDefault()).toLocalDate()
            Text(tr("آخر تحقق أونلاين: {0}", date.toString()), style = MaterialTheme.typography.labelMedium)
        }
        // Input is cut to its first 1300 characters, so a longer paste is silently truncated.
        OutlinedTextField(
            code.value, { code.value = it.take(1300) }, Modifier.fillMaxWidth().testTag("activation-code"),
            enabled = !anyBusy, label = { Text(tr("كود التفعيل أو التصريح المؤقت")) }, minLines = 2,
        )
        ScreenButton(
            {
                // The trimmed text is both tested and sent. Spaces around a pasted 12-digit code
                // therefore don't stop it from being treated as a temporary permit.
                val value = code.value.trim()
                if (TemporaryLicense.isShortCode(value)) {
                    // A 12-digit code is a temporary permit: the service exchanges it for the signed text.
                    onlineBusy.value = true
                    scope.launch {
                        try {
                            onLicense(service.redeemTemporary(value))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Falls back to a fixed text when the exception has no message. The
                            // typed code stays in the field so it can be corrected.
                            message.value = e.message ?: "تعذر استلام التصريح المؤقت"
                        } finally {
                            onlineBusy.value = false
                        }
                    }
                } else onLicense(value)
            },
            Modifier.fillMaxWidth().testTag("activation-activate"),
            !anyBusy && code.value.isNotBlank(),
        ) { Text(tr("تفعيل")) }
        if (message.value.isNotBlank()) Text(tr(message.value), Modifier.testTag("activation-message"))
        // This card appears only after activate has previewed a licence for a device that already
        // has one recorded. pendingLicense, not pendingInfo, decides whether it is shown.
        pendingLicense.value?.let { license ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("ترخيص جديد بانتظار التأكيد"), style = MaterialTheme.typography.titleMedium)
                    pendingInfo.value?.let { info ->
                        Text(tr(ActivationManager.tierLabel(info.tier)))
                        Text(tr("الإصدار {0}", info.revision))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both pending values are cleared before persist runs, so the card closes
                        // at once. The text captured by let is still the one that is installed.
                        ScreenButton({
                            pendingInfo.value = null
                            pendingLicense.value = null
                            persist(scope, busy, manager, service, saveExternalCopy, fileBackup, lastVerified, code, message, license)
                        }, enabled = !anyBusy) { Text(tr("تأكيد الحفظ")) }
                        // Cancelling drops the staged licence without writing anything.
                        TextButton({ pendingInfo.value = null; pendingLicense.value = null }, enabled = !anyBusy) { Text(tr("إلغاء")) }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ importFile.launch(arrayOf("*/*")) }, enabled = !anyBusy) { Text(tr("اختيار ملف التفعيل")) }
            TextButton({ importImage.launch("image/*") }, enabled = !anyBusy) { Text(tr("قراءة QR من صورة")) }
            // Export is offered only once a licence is recorded; with recorded null or false it is
            // hidden.
            if (recorded.value) {
                TextButton({ exportFile.launch("${manager.request}.smcolicense") }, enabled = !anyBusy) { Text(tr("حفظ ملف التفعيل")) }
            }
        }
        // The same card serves a first activation or a renewal, depending on whether a licence is
        // already recorded.
        OnlineActivationPane(manager, { onlineBusy.value = it }, onLicense, service, if (recorded.value) "renewal" else "activation")
        // This card and the recovery and backup cards are enabled by busy alone, not by anyBusy.
        // Their own flags, sent back through the callbacks, lock only the pane's other controls.
        DeviceLinkCard(manager, service, !busy.value, { linkBusy.value = it })
        TextButton({
            // busy is raised before the coroutine starts, so the button is disabled from the next
            // frame on, even before runDirectCheck begins.
            busy.value = true
            scope.launch {
                runDirectCheck(service, manager, recorded, pendingInfo, pendingLicense, message, lastVerified, recoveryRequired,
                    busy, scope, saveExternalCopy, fileBackup, code)
            }
        }, Modifier.testTag("activation-direct-check"), enabled = !anyBusy) { Text(tr("التحقق من التفعيل")) }
        // service.state() and service.confirmationPending() below are plain calls, not observed
        // state. These buttons appear or disappear only when something else makes the pane
        // recompose.
        if (service.state() != null) {
            TextButton({
                busy.value = true
                scope.launch { checkActivation(service, manager, onLicense, message, busy) }
            }, enabled = !anyBusy) { Text(tr("التحقق من طلب التفعيل")) }
        }
        if (recoveryRequired.value) {
            TextButton({
                busy.value = true
                scope.launch { runRecover(service, message, busy) }
            }, enabled = !anyBusy) { Text(tr("طلب مراجعة الاسترجاع")) }
        }
        ActivationRecoveryCard(service, { recoveryBusy.value = it }, onLicense, !busy.value)
        LicenseFileBackupCard(fileBackup, recorded.value, onLicense, { importFile.launch(arrayOf("*/*")) }, { fileBusy.value = it }, !busy.value)
        if (service.confirmationPending()) {
            TextButton({
                busy.value = true
                scope.launch { sendConfirmationRetry(service, message, busy) }
            }, enabled = !anyBusy) { Text(tr("إعادة إرسال تأكيد التطبيق")) }
        }
    }
}

/**
 * Takes a licence text from any of the pane's sources. With a licence already recorded it is
 * verified and staged in pendingInfo/pendingLicense for the owner's review; otherwise persist
 * installs it at once.
 */
internal fun activate(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    manager: ActivationManager,
    busy: MutableState<Boolean>,
    onlineBusy: MutableState<Boolean>,
    fileBusy: MutableState<Boolean>,
    message: MutableState<String>,
    service: OnlineActivation,
    recorded: State<Boolean?>,
    pendingInfo: MutableState<ActivationManager.LicenseInfo?>,
    pendingLicense: MutableState<String?>,
    saveExternalCopyOverride: (() -> Unit)?,
    fileBackup: LicenseFileBackup,
    lastVerified: MutableLongState,
    code: MutableState<String>,
    value: String,
) {
    // Focus is cleared and the keyboard hidden even when the call then returns because the pane is
    // busy.
    focusManager.clearFocus()
    keyboard?.hide()
    if (busy.value) return
    // With recorded false or still null, the text is installed straight away with no review step.
    if (recorded.value != true) {
        persist(scope, busy, manager, service, saveExternalCopyOverride, fileBackup, lastVerified, code, message, value)
        return
    }
    busy.value = true
    scope.launch {
        try {
            // The preview runs on IO. pendingInfo is set before pendingLicense, so the card that
            // keys off pendingLicense already has the tier and revision to show.
            pendingInfo.value = withContext(Dispatchers.IO) { manager.preview(value) }
            pendingLicense.value = value
            message.value = "راجع تفاصيل الترخيص الجديد ثم أكّد الحفظ"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed preview stages nothing, and any licence staged earlier stays as it was.
            message.value = refusal(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Installs [license] through ActivationPanePersist (activate, receipt, folder copy) and publishes
 * the outcome in the message and in ActivationResult.
 */
internal fun persist(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    manager: ActivationManager,
    service: OnlineActivation,
    saveExternalCopy: (() -> Unit)?,
    fileBackup: LicenseFileBackup,
    lastVerified: MutableLongState,
    code: MutableState<String>,
    message: MutableState<String>,
    license: String,
) {
    // Raised synchronously, before launch, so a second call to activate in the same frame returns
    // early.
    busy.value = true
    scope.launch {
        // Flags that ActivationPanePersist sets on these references. They let a partial failure
        // after activation still count as a success.
        val receiptFailed = Ref.BooleanRef()
        val backupFailed = Ref.BooleanRef()
        val result = try {
            // The returned timestamp becomes the last-verified date shown above the code field.
            lastVerified.longValue = withContext(Dispatchers.IO) {
                ActivationPanePersist(manager, license, service, receiptFailed, saveExternalCopy, fileBackup, backupFailed)()
            }
            // The code field is cleared only on success; after a refusal the text stays.
            code.value = ""
            // The backup-folder failure wins over the receipt failure. For example, when both
            // flags are set, only the folder message is shown.
            true to when {
                backupFailed.element -> "تم التفعيل؛ تعذر حفظ نسخة ملف التفعيل في المجلد المختار"
                receiptFailed.element -> "تم التفعيل؛ يُرسل تأكيد التطبيق لاحقًا"
                else -> "تم التفعيل"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false to refusal(e)
        } finally {
            busy.value = false
        }
        message.value = result.second
        // Published after busy is cleared in finally. ActivationResultDialog shows it, and
        // ActivationCompletionEffect calls its onDone when the first value is true.
        ActivationResult.state.value = result
    }
}

/** The licence rules' own refusal text, or the plain refusal where a check failed without one. */
private fun refusal(error: Exception): String =
    error.message?.takeIf { text -> text.any { it in '\u0600'..'\u06ff' } }
        ?: "الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر"
