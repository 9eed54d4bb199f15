/*
 * Two composables put the app's update service in front of an administrator, but only when the
 * local installer is allowed; otherwise the settings pane falls back to the Play control and the
 * notice renders nothing. The pane mirrors the service's receiving, automatic and notify flags in
 * local state and sends every change, check and install through one background helper that sets a
 * shared busy flag. Installation takes two steps: a recoverable install that locks the view model
 * for the update, then a second button that opens the system installer. The notice checks for a
 * release when an administrator signs in and offers a shortcut into the pane.
 */
package sa.zalmetra.pos.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.shared.DistributionUpdates
import sa.zalmetra.shared.PlayUpdatesControl
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun UpdatesPane(viewModel: PosViewModel) {
    val context = LocalContext.current
    if (!DistributionUpdates.localInstallerAllowed(context)) {
        PlayUpdatesControl(context)
        return
    }
    // The remember block runs the cast and container lookup only once per composition of the pane.
    val updates = remember { (context.applicationContext as SmcoPosApplication).container.updates }
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val pos by viewModel.state.collectAsStateWithLifecycle()
    val release by updates.available.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These three flags are read from the service once, when the pane is composed; after that,
    // only the switch handlers below change them.
    var receiving by remember { mutableStateOf(updates.receiving) }
    var automatic by remember { mutableStateOf(updates.automatic) }
    var notifications by remember { mutableStateOf(updates.notify) }
    var busy by remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var installOnClose by remember { mutableStateOf(false) }

    fun canInstall() = viewModel.state.value.cart.isEmpty() && !viewModel.state.value.isCompleting

    // Runs an update operation in the background, showing progress and reporting failures.
    fun work(operation: suspend () -> Unit) {
        busy = true
        scope.launch {
            try {
                operation()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A failure with no message shows the fallback text, passed through tr like the
                // other messages.
                message = tr(cause.message ?: "تعذر إكمال التحديث؛ لم يُثبت شيء")
            } finally {
                // Runs after success, failure or cancellation, so the controls never stay
                // disabled.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("تحديث البرنامج"), style = MaterialTheme.typography.headlineSmall)
        Text("SMCO 1.2.62")
        // A user who is not ADMIN sees only the heading and this notice, because the return leaves
        // the Column lambda early.
        if (user?.role != "ADMIN") {
            Text(tr("التحديثات للمدير فقط"))
            return@Column
        }
        Row {
            Text(tr("استقبال التحديثات على الكاشير والأجهزة المرتبطة"), Modifier.weight(1f))
            // The switch only takes its new value after setReceiving returns, so a thrown error
            // leaves it in its old position. The other two flags are re-read afterward because the
            // service may have changed them.
            Switch(receiving, { value -> work { updates.setReceiving(value, user); automatic = updates.automatic; notifications = updates.notify; receiving = value } }, enabled = !busy)
        }
        Row {
            Text(tr("فحص التحديث عند الدخول"), Modifier.weight(1f))
            Switch(automatic, { value -> work { updates.setAutomatic(value, user); notifications = updates.notify; automatic = value } }, enabled = !busy)
        }
        Row {
            Text(tr("تنبيهات التحديث"), Modifier.weight(1f))
            Switch(notifications, { value -> work { updates.setNotify(value, user); automatic = updates.automatic; notifications = value } }, enabled = !busy)
        }
        // Each check hides the second install button again. The message stays blank when a release
        // is found, because the card then shows it.
        OutlinedButton({ work { updates.check(); installOnClose = false; message = if (updates.available.value == null) tr("البرنامج على أحدث إصدار") else "" } }, enabled = !busy && receiving) { Text(tr("فحص التحديثات")) }
        // The card appears only when a release is available and receiving is on.
        release?.takeIf { receiving }?.let { value ->
            OutlinedCard {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("الإصدار الجديد: {0}", value.versionName), style = MaterialTheme.typography.titleMedium)
                    Text(value.notes)
                    Text(tr("أكمل الفاتورة الحالية وانتظر الطباعة. لا يلزم إقفال الوردية. سيُفحص توقيع الملف وتُحفظ نسخة احتياطية سليمة قبل فتح مثبت Android."), style = MaterialTheme.typography.bodySmall)
                    Row {
                        Checkbox(accepted, { accepted = it }, enabled = !busy)
                        Text(tr("أوافق على تنزيل التحديث وتجهيز نسخة احتياطية قبل التثبيت"), Modifier.weight(1f))
                    }
                    // fold handles the returned result. On success the view model is locked and
                    // the follow-up install button appears. The button needs the checkbox ticked,
                    // an empty cart and no sale being completed.
                    ScreenButton({ work { updates.recoverableInstall(value, user, apkInstallCheck(viewModel)).fold({ viewModel.lockForUpdate(); message = tr("الملف موثوق. افصل أي جهاز طرفي ثم ثبّت النسخة الجديدة من شاشة النظام."); installOnClose = true }, { message = it.localizedMessage ?: tr("تعذر إكمال التحديث؛ لم يُثبت شيء") }) } }, enabled = !busy && accepted && pos.cart.isEmpty() && !pos.isCompleting) { Text(tr("تنزيل وتثبيت التحديث")) }
                    // installOnClose lives only in this pane's remembered state, so this button
                    // disappears when the pane leaves the composition or after a new check.
                    if (installOnClose) ScreenButton({ work { updates.install(value, user, ::canInstall).fold({ message = tr("فتح مثبت Android للنسخة الجديدة.") }, { message = it.localizedMessage ?: tr("تعذر فتح المثبت") }) } }, enabled = !busy && accepted) { Text(tr("بعد إقفال الفترة: تثبيت النسخة الجديدة")) }
                }
            }
        }
        Text(tr("النسخة السابقة والبيانات لا تُمسح. يُحذف ملف التثبيت المدار بعد تشغيل الإصدار الجديد وفحص قاعدة البيانات، وتبقى نسخة ما قبل التحديث."), style = MaterialTheme.typography.bodySmall)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message)
    }
}

@Composable
fun UpdateOpeningNotice(viewModel: PosViewModel, openUpdates: () -> Unit) {
    val context = LocalContext.current
    if (!DistributionUpdates.localInstallerAllowed(context)) return
    val updates = remember { (context.applicationContext as SmcoPosApplication).container.updates }
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val release by updates.available.collectAsStateWithLifecycle()
    // While this is true the dialog may show. Every dialog action sets it to false, which hides
    // the dialog until it is composed again.
    var dismissed by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val options by updates.options.collectAsStateWithLifecycle()
    // Runs again when the signed-in user or the update options change. runCatching swallows check
    // failures, so a failed check just shows no dialog.
    LaunchedEffect(user?.id, options) {
        if (user?.role == "ADMIN" && updates.receiving && updates.automatic) runCatching { updates.check() }
    }
    // The dialog needs all of these: an ADMIN user, a pending release, and receiving, automatic
    // and notify all switched on.
    if (user?.role != "ADMIN" || release == null || !dismissed || !updates.receiving || !updates.automatic || !updates.notify) return
    ScreenAlertDialog(
        onDismissRequest = { dismissed = false },
        title = { Text(tr("يوجد تحديث جديد للبرنامج")) },
        text = { Text(tr("يتوفر إصدار جديد للبرنامج.")) },
        confirmButton = { TextButton({ dismissed = false; openUpdates() }) { Text(tr("مراجعة التحديث")) } },
        dismissButton = { Row {
            TextButton({ dismissed = false }) { Text(tr("لاحقاً")) }
            // After a recheck the dialog stays open only if a release is still available; if none
            // remains, it closes.
            TextButton({ scope.launch { runCatching { updates.check() }; dismissed = updates.available.value != null } }) { Text(tr("إعادة الفحص")) }
        } },
    )
}
