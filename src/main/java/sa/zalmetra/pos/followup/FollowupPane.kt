/*
 * Renders the settings pane for the SMCO متابعة (followup) service for one cashier account
 * (`actor`). It combines the followup service status, activation/license state and the stored
 * users into a `FollowupSetupState`, which gates pairing and the setup guide. Every network or
 * file operation goes through `runAction`, which serializes work behind a `busy` flag and maps
 * failures to a fixed set of user-facing messages. The pane also collects recovery-file
 * passphrases in a dialog and holds them as a `CharArray` until the system document picker returns
 * a target.
 */
package sa.zalmetra.pos.followup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.security.GeneralSecurityException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * `actor` is the id of the signed-in user; almost all local state is keyed on it, so switching
 * accounts resets dialogs, messages and pending passphrases. The `openUsers` and `openActivation`
 * callbacks are optional and are passed straight to `FollowupSetupGuide`.
 */
@Composable
fun FollowupPane(actor: String, openUsers: (() -> Unit)? = null, openActivation: (() -> Unit)? = null) {
    val context = LocalContext.current
    // The application container is looked up once per `Context` and reused across recompositions.
    val container = remember(context) { (context.applicationContext as SmcoPosApplication).container }
    val service = container.followup
    val status by service.status.collectAsState()
    val activated by container.activation.activated.collectAsState()
    // The value is read but discarded. Reading it subscribes this composition to license
    // description changes, so the pane recomposes and `followupGranted()` on the next line is
    // evaluated again.
    container.activation.licenseDescription.collectAsState().value
    val licenseReady = container.activation.followupGranted()
    // The users flow starts as an empty list. Until the DAO emits, no user matches `actor`.
    val users by remember(container) { container.database.securityDao().observeUsers() }
        .collectAsState(emptyList())
    // `firstOrNull` yields null when no stored user has the actor's id, for example before the
    // users list has loaded. That user (or null) is what `principal()` receives.
    val principal = FollowupAuthentication.principal(users.firstOrNull { it.id == actor })
    // The third flag is true only after at least one completed upload and while the state is
    // "ready", "limited" or "saved". For example, `lastUpload = 0` gives false even if the state
    // is "ready".
    val setup = FollowupSetupState(
        licenseReady,
        principal != null,
        status.lastUpload > 0L && setOf("ready", "limited", "saved").contains(status.state)
    )
    val scope = rememberCoroutineScope()
    // `busy` disables every action button while a `runAction` coroutine runs, so only one service
    // call is in flight from this pane.
    var busy by remember(actor) { mutableStateOf(false) }
    // `showSetup` and `qr` use `rememberSaveable`, so an open pairing dialog or a displayed code
    // survives configuration changes. The remaining state uses plain `remember` and is lost then.
    var showSetup = rememberSaveable(actor) { mutableStateOf(false) }
    var qr = rememberSaveable(actor) { mutableStateOf<String?>(null) }
    var disconnectOpen = remember(actor) { mutableStateOf(false) }
    var error = remember(actor) { mutableStateOf("") }
    var feedback = remember(actor) { mutableStateOf("") }
    var recoveryMode = remember(actor) { mutableStateOf<String?>(null) }
    // The passphrase and its confirmation use plain `remember`, so they are never written to saved
    // instance state.
    var passphrase = remember(actor) { mutableStateOf("") }
    var confirm = remember(actor) { mutableStateOf("") }
    // Holds the passphrase between confirming the recovery dialog and the document picker's
    // result. Each launcher callback takes ownership of it and sets this back to null.
    var pendingRecovery = remember(actor) { mutableStateOf<CharArray?>(null) }
    // Wipe a passphrase still waiting for the document picker when the pane leaves.
    DisposableEffect(actor) {
        onDispose {
            // The chars are zero-filled in place before the reference is dropped, so the array
            // cannot be read afterwards.
            pendingRecovery.value?.fill('\u0000')
            pendingRecovery.value = null
        }
    }

    // Clears the previous error and feedback before starting, so only the latest action's outcome
    // is shown. The action runs in the composition's coroutine scope, which is cancelled when the
    // pane leaves composition.
    fun runAction(action: suspend () -> Unit) {
        busy = true
        error.value = ""
        feedback.value = ""
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than reported, so leaving the pane does not
                // surface as a failure message. The `finally` block still resets `busy`.
                throw cancelled
            } catch (failure: Exception) {
                val message = failure.message
                // Only exception messages that exactly equal one of these strings are shown,
                // translated through `tr`. Any other message text is replaced with the generic
                // message below.
                val known = setOf(
                    "إدارة الخدمة تتطلب مدير نظام مصرحًا",
                    "SMCO متابعة غير مشمولة في الترخيص. اطلب إضافتها من المالك.",
                    "فعّل صلاحية الدخول إلى SMCO متابعة لحسابك من المستخدمين والصلاحيات أولًا",
                    "المزامنة جارية؛ حاول بعد لحظات",
                    "انتظر اكتمال المزامنة",
                    "المزامنة تحتاج اشتراك متابعة ساريًا",
                    "يوجد مفتاح ربط محفوظ؛ احتفظ به ولا تستبدله بملف آخر",
                    "الربط غير مهيأ",
                    "هذا ليس ملف استعادة ربط SMCO متابعة لأندرويد"
                )
                // The type checks come before the message check. An HTTP failure or a security
                // failure (such as a wrong file password) gets its own message even when its text
                // would match a known entry.
                error.value = when {
                    failure is FollowupHttpException -> tr(
                        "خدمة المتابعة لم تقبل الاتصال. تحقق من توفر دعم أندرويد والاشتراك ثم أعد المحاولة."
                    )
                    failure is GeneralSecurityException -> tr(
                        "كلمة مرور الملف غير صحيحة أو تعذر فتح الملف المشفر. الربط الحالي محفوظ."
                    )
                    message != null && message in known -> tr(message)
                    else -> tr(
                        "تعذر إكمال الطلب؛ تحقق من الاتصال والملف ثم حاول مرة أخرى. الربط الحالي محفوظ."
                    )
                }
            } finally {
                busy = false
            }
        }
    }

    // `CreateDocument` asks the user where to save a new binary file; the callback receives null
    // when the picker is cancelled.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val chars = pendingRecovery.value
        // The pending reference is cleared before anything else, so the dispose handler cannot
        // wipe the array after it has been handed to the service.
        pendingRecovery.value = null
        // On cancel the passphrase is zero-filled here. If nothing was pending (for example, the
        // pane was disposed while the picker was open), the result is ignored.
        if (uri == null) chars?.fill('\u0000') else if (chars != null) runAction {
            service.exportRecovery(actor, chars, context, uri)
            feedback.value = tr("حُفظ ملف ربط المتابعة")
        }
    }
    // `OpenDocument` returns the chosen file's `Uri`, or null on cancel. Unlike export, a
    // successful import sets no feedback text here.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val chars = pendingRecovery.value
        pendingRecovery.value = null
        // The same ownership rule as the export callback applies: wipe on cancel, otherwise hand
        // the chars to the service.
        if (uri == null) chars?.fill('\u0000') else if (chars != null) runAction {
            service.importRecovery(actor, chars, context, uri)
        }
    }
    // The content is centered and capped at 820dp wide, so it does not stretch on tablets. The
    // whole pane scrolls vertically.
    Column(
        Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = 820.dp)
            .verticalScroll(rememberScrollState()).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The customer workspace appears only when the license includes followup, the device is
        // activated and the actor maps to a principal.
        if (licenseReady && activated && principal != null) CustomerWorkspacePane(actor)
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Outlined.CloudSync, null, Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.primary)
                    Column {
                        Text("SMCO متابعة", style = MaterialTheme.typography.titleLarge)
                        Text(tr("منشأتك معك أينما كنت"), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Text(
                    tr(
                        "تابع المبيعات والمرتجعات والمشتريات والأرباح والمخزون " +
                            "والفواتير من جوالك، بحسب صلاحية حسابك."
                    )
                )
                // The note has three cases. Licensed and activated means included in the
                // subscription. Licensed but not activated means the saved archive stays readable
                // until renewal. Not licensed means asking to add the feature.
                Text(
                    when {
                        licenseReady && activated ->
                            tr("المتابعة مشمولة في اشتراكك")
                        licenseReady ->
                            tr("يمكنك ربط الجوال لقراءة الأرشيف المحفوظ. " +
                                "تجديد الاشتراك يعيد مزامنة البيانات.")
                        else -> tr("اطلب إضافة SMCO متابعة إلى اشتراكك من برنامج المالك")
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The guide receives `busy` so it can follow the same in-flight state as the buttons
        // below. The navigation callbacks may be null.
        FollowupSetupGuide(setup, busy, openActivation ?: {}, openUsers ?: {})
        OutlinedCard(Modifier.fillMaxWidth().testTag("followup-status")) {
            Column(
                Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(tr("حالة المزامنة"), style = MaterialTheme.typography.titleMedium)
                Text(tr(status.message))
                // A timestamp of 0 means the event never happened, so the line is hidden rather
                // than showing the epoch.
                if (status.lastUpload > 0) {
                    Text(tr("آخر مزامنة مكتملة: {0}", formatTime(status.lastUpload)),
                        style = MaterialTheme.typography.bodySmall)
                }
                if (status.lastContact > 0) {
                    Text(
                        tr("آخر اتصال بالخدمة: {0}", formatTime(status.lastContact)),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    tr(
                        "تستمر مشاهدة آخر تقارير محفوظة عند إغلاق الكاشير. " +
                            "تحديث البيانات يحتاج اتصال الكاشير، والجوال يحتاج الإنترنت."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("followup-error"))
        }
        if (feedback.value.isNotBlank()) {
            Text(feedback.value, color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag("followup-feedback"))
        }
        // Pairing depends on `setup.canPair`. Refresh also requires activation and a configured
        // service.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ScreenButton({
                showSetup.value = true
            }, Modifier.weight(1f).heightIn(min = 48.dp).testTag("followup-pair"),
                enabled = !busy && setup.canPair) { Text(tr("ربط جهاز جديد")) }
            OutlinedButton(
                onClick = { runAction { service.refresh(actor) } },
                enabled = !busy && licenseReady && activated && service.configured(),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("followup-refresh")
            ) { Text(tr("تحديث")) }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The QR card exists only while a pairing code is held. It closes on Close, on a
        // successful disconnect, or when `actor` changes.
        qr.value?.let { code ->
            val bitmap = remember(code) {
                val size = 280
                // A 280-pixel square is requested with a 4-module quiet zone. The bitmap uses the
                // matrix's own width and height, so its size always matches the encoded matrix.
                val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size,
                    mapOf(EncodeHintType.MARGIN to 4))
                Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
                    // Pixels are filled row-major: x = index % width and y = index / width. For
                    // example, with width 280, index 561 maps to x = 1, y = 2.
                    val pixels = IntArray(matrix.width * matrix.height) { index ->
                        if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK
                        else Color.WHITE
                    }
                    setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
                }
            }
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.fillMaxWidth().padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Image(
                        bitmap.asImageBitmap(), tr("رمز ربط جهاز الإدارة"),
                        Modifier.sizeIn(maxWidth = 220.dp, maxHeight = 220.dp)
                            .fillMaxWidth().aspectRatio(1f)
                            .testTag("followup-qr")
                    )
                    Text(tr("امسح الرمز ثم أدخل حسابك المصرح له في الكاشير. " +
                        "الرمز صالح لعشر دقائق ولمرة واحدة."))
                    Text(tr("بعد الدخول أضف SMCO متابعة إلى الشاشة الرئيسية في جوالك."),
                        style = MaterialTheme.typography.bodySmall)
                    TextButton({
                        // The code is copied as plain text so it can be pasted on another device.
                        // The feedback line confirms the copy.
                        val manager = context.getSystemService(ClipboardManager::class.java)
                        manager.setPrimaryClip(ClipData.newPlainText(
                            "SMCO \u0645\u062a\u0627\u0628\u0639\u0629", code))
                        feedback.value = tr("نُسخ رابط الربط المؤقت")
                    }) { Text(tr("نسخ")) }
                    // Close only hides the code locally; nothing is sent to the service.
                    TextButton({ qr.value = null }) { Text(tr("إغلاق")) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({
                // `runCatching` catches the failure to start an activity when no app handles the
                // view intent, and shows a hint instead of crashing.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://followup.example/")))
                }.onFailure {
                    error.value = tr("لا يوجد متصفح متاح. افتح موقع SMCO متابعة من متصفح جوالك.")
                }
            }, modifier = Modifier.heightIn(min = 48.dp)) { Text(tr("فتح موقع المتابعة")) }
            // Disconnect first opens a confirmation dialog; the service call happens only from
            // that dialog's confirm button.
            TextButton({ disconnectOpen.value = true },
                enabled = !busy && service.configured(),
                modifier = Modifier.heightIn(min = 48.dp).testTag("followup-disconnect")) {
                    Text(tr("فصل"))
            }
        }
        Text(
            tr(
                "التقارير والأرباح والمشتريات والأرصدة تتبع صلاحيات حسابك الحالية."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        HorizontalDivider()
        Text(tr("حماية الربط واستعادته"), style = MaterialTheme.typography.titleMedium)
        Text(
            tr(
                "احفظ ملف ربط مشفرًا بكلمة مرور مستقلة قبل حذف التطبيق أو تبديل الجهاز، " +
                    "مع نسخة بيانات المنشأة."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Export is possible only while `source.enc` exists in the service folder, and import
            // only while it does not. An import therefore never replaces an existing binding file
            // from this pane.
            OutlinedButton({ recoveryMode.value = "EXPORT" }, enabled = !busy &&
                File(service.files.folder, "source.enc").exists(),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(tr("تصدير")) }
            OutlinedButton({ recoveryMode.value = "IMPORT" }, enabled = !busy &&
                !File(service.files.folder, "source.enc").exists(),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(tr("استيراد")) }
        }
    }
    if (showSetup.value) {
        ScreenAlertDialog(
            { showSetup.value = false },
            confirm = {
                ScreenButton({
                    showSetup.value = false
                    // The dialog closes before the call starts. The code returned by
                    // `startPairing` becomes the QR content, and a failure leaves `qr` unchanged.
                    runAction { qr.value = service.startPairing(actor) }
                }) { Text(tr("إنشاء رمز مؤقت")) }
            },
            dismiss = { TextButton({ showSetup.value = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("ربط جهاز جديد")) },
            text = { Text(tr("سيُنشأ رمز ربط مؤقت صالح لعشر دقائق ولمرة واحدة.")) }
        )
    }
    if (disconnectOpen.value) {
        ScreenAlertDialog(
            { disconnectOpen.value = false },
            confirm = {
                ScreenButton({
                    disconnectOpen.value = false
                    runAction {
                        service.disconnect(actor)
                        // `qr` is cleared only after `disconnect` returns, so a failed disconnect
                        // keeps the current code visible.
                        qr.value = null
                    }
                }) { Text(tr("فصل")) }
            },
            dismiss = { TextButton({ disconnectOpen.value = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("فصل المتابعة")) },
            text = { Text(tr("سيتوقف إرسال البيانات إلى خدمة المتابعة.")) }
        )
    }
    // One dialog serves both recovery directions. `mode` is "EXPORT" or "IMPORT", set by the two
    // buttons above.
    recoveryMode.value?.let { mode ->
        ScreenAlertDialog(
            { recoveryMode.value = null; passphrase.value = ""; confirm.value = "" },
            confirm = {
                ScreenButton({
                    // The passphrase is copied into a `CharArray`. The text fields and the dialog
                    // are cleared before the picker launches, so the string state no longer holds
                    // it.
                    val chars = passphrase.value.toCharArray()
                    pendingRecovery.value = chars
                    passphrase.value = ""
                    confirm.value = ""
                    recoveryMode.value = null
                    // Export suggests a file name. Import accepts `application/octet-stream` or
                    // any type, so files that providers label differently can still be chosen.
                    if (mode == "EXPORT") exportLauncher.launch("SMCO-followup-recovery.smco") else
                        importLauncher.launch(arrayOf("application/octet-stream", "*/*"))
                }, enabled = passphrase.value.length >= 10 &&
                    (mode != "EXPORT" || passphrase.value == confirm.value)) { Text(tr("متابعة")) }
            },
            dismiss = {
                TextButton({ recoveryMode.value = null; passphrase.value = ""; confirm.value = "" }) {
                    Text(tr("إلغاء"))
                }
            },
            title = {
                Text(tr(if (mode == "EXPORT") "حفظ ملف ربط المتابعة" else "استعادة ملف ربط المتابعة"))
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        tr(
                            "استخدم كلمة مرور مستقلة من 10 أحرف على الأقل. " +
                                "ملف الربط يحتاج نسخة بيانات المنشأة عند نقل الجهاز."
                        )
                    )
                    // Input is cut to 200 characters on every change, so pasted text longer than
                    // that is truncated.
                    OutlinedTextField(
                        passphrase.value, { passphrase.value = it.take(200) },
                        label = { Text(tr("كلمة مرور الملف")) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    // The confirmation field appears only for export; import checks the passphrase
                    // against the file itself.
                    if (mode == "EXPORT") OutlinedTextField(
                        confirm.value, { confirm.value = it.take(200) },
                        label = { Text(tr("تأكيد كلمة المرور")) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }
}

/**
 * Converts epoch milliseconds to `FollowupReports.zone` and formats them as `yyyy-MM-dd HH:mm`
 * with a fixed `Locale.US`, so the output does not depend on the device locale.
 */
private fun formatTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(FollowupReports.zone)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US))
