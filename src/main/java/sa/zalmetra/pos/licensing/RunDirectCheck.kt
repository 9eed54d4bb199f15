/*
 * Runs a direct license check and decides, for each license text the check hands back, whether to
 * stage it for the owner's review or keep it to save afterwards. The callback previews the text on
 * the main thread. If a local record exists, the preview and text go into the pending states.
 * Otherwise the text is held in directLicense. After a successful check, the service's
 * last-verified time and recovery flag are copied into state. Busy is cleared before persist runs.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.tr

/**
 * فحص مباشر للترخيص: عند وجود سجل محلي يُعرض التغيير للمالك قبل دمجه،
 * وإلا تُحفَظ الرخصة المستلمة بعد انتهاء الفحص.
 */
internal suspend fun runDirectCheck(
    service: OnlineActivation,
    manager: ActivationManager,
    recordedState: State<Boolean>,
    pendingInfoState: MutableState<ActivationManager.LicenseInfo?>,
    pendingLicenseState: MutableState<String?>,
    messageState: MutableState<String>,
    lastVerifiedState: MutableLongState,
    recoveryRequiredState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    saveExternalCopy: () -> Unit,
    fileBackup: LicenseFileBackup,
    codeState: MutableState<String>
) {
    val recorded by recordedState
    var pendingInfo by pendingInfoState
    var pendingLicense by pendingLicenseState
    var message by messageState
    // The callback captures this, so if it fires more than once, the last text seen without a
    // local record wins.
    var directLicense: String? = null
    var persisted = false
    try {
        message = service.checkDirect { directText ->
            // تُعايَن النسخة على الخيط الرئيسي ثم يُقرَّر عرضها أو حفظها.
            withContext(Dispatchers.Main) {
                val info = manager.preview(directText)
                if (recorded) {
                    // يوجد سجل محلي: يُعرض التغيير للمالك بدل حفظه تلقائيًا.
                    pendingInfo = info
                    pendingLicense = directText
                } else {
                    // لا سجل محلي: تُحفَظ الرخصة بعد انتهاء الفحص.
                    directLicense = directText
                }
                false
            }
        }
        // These are reached only when checkDirect returns normally.
        lastVerifiedState.longValue = service.lastVerifiedAt()
        recoveryRequiredState.value = service.deviceRecoveryRequired()
        // True only when a text arrived while no local record existed; staged texts are never
        // saved here.
        persisted = directLicense != null
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // Rethrown so that cancellation is not shown as a check failure.
        throw e
    } catch (_: Exception) {
        // Any other failure leaves persisted false, so nothing is saved and the message replaces
        // the check result.
        message = tr("تعذر التحقق الآن؛ الترخيص الحالي محفوظ")
    } finally {
        // Cleared on every path, before persist, which receives busyState itself.
        busyState.value = false
    }
    if (persisted) {
        persist(scope, busyState, manager, service, saveExternalCopy, fileBackup, lastVerifiedState, codeState, messageState, directLicense!!)
    }
}
