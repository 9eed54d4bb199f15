/*
 * Renders a card that lets the user pick a document-tree folder for license backups. When a
 * license is recorded, it saves the license there; when none is, it reads a license code from the
 * folder for restoring. The system folder picker's result takes persistable read/write permission,
 * configures the backup service, then branches on recorded. A local busy flag keeps the picker and
 * manual-save coroutines from overlapping, disables the buttons, and is mirrored to the caller
 * through onBusy. Failures become a single status message at the bottom of the card, while
 * cancellation is rethrown.
 */
package sa.zalmetra.pos.licensing

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun LicenseFileBackupCard(
    service: LicenseFileBackup,
    recorded: Boolean,
    onLicense: (String) -> Unit,
    onFile: () -> Unit,
    onBusy: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the service and updated only after a successful configure. It is passed to
    // the picker as its starting location, and a null value leaves the start to the picker.
    var folder by remember { mutableStateOf(service.folder()) }
    // Epoch milliseconds of the last backup; a value of 0 or less hides the last-saved line.
    var saved by remember { mutableLongStateOf(service.lastSaved()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Re-reads the timestamp on first composition and whenever recorded changes, so the shown date
    // follows the service and not only this card's own saves.
    LaunchedEffect(recorded) { saved = service.lastSaved() }
    // Reports busy after every successful recomposition, so the caller always sees the current
    // value.
    SideEffect { onBusy(busy) }
    // Clears the caller's busy flag when the card leaves composition, because the cancelled
    // coroutine's finally only resets local state.
    DisposableEffect(Unit) { onDispose { onBusy(false) } }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null && !busy) {
            busy = true
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // Permission is taken before configure so the folder stays reachable in
                        // later sessions; a denial surfaces as the SecurityException message
                        // below.
                        context.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        service.configure(uri)
                    }
                    // Assigned only after both IO steps succeed, so a failed pick keeps the
                    // previous folder.
                    folder = uri
                    if (recorded) {
                        // With a license present, choosing a folder immediately writes a backup
                        // and refreshes the shown date.
                        withContext(Dispatchers.IO) { service.saveIfConfigured() }
                        saved = service.lastSaved()
                        message = "حُفظ ملف التفعيل في المجلد المختار"
                    } else {
                        // With no license, the folder is read for a code, which is handed to
                        // onLicense instead of being applied here.
                        val code = withContext(Dispatchers.IO) { service.restorePreview(uri) }
                        onLicense(code)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation, such as the card leaving composition, is not shown
                    // as an error.
                    throw e
                } catch (e: Exception) {
                    message = when (e) {
                        is SecurityException -> "صلاحية المجلد غير متاحة؛ اختر المجلد مجددًا أو اختر ملف التفعيل مباشرة"
                        is IllegalArgumentException, is IllegalStateException ->
                            e.message?.takeIf { it.startsWith("لم يُعثر") || it.startsWith("توجد نسخ") || it.startsWith("النسخة الموجودة") || it.startsWith("لم تكتمل") || it.startsWith("تعذر") || it.startsWith("المجلد كبير") }
                                ?: "تعذر قراءة نسخة التفعيل؛ اختر الملف مباشرة"
                        else -> "تعذر الوصول للمجلد؛ اختر الملف مباشرة"
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, re-enabling the buttons.
                    busy = false
                }
            }
        }
    }
    OutlinedCard(Modifier.fillMaxWidth().testTag("license-file-backup-card")) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                tr(
                    if (recorded) "ملف استرجاع التفعيل" else "لديك ملف تفعيل محفوظ؟"
                ),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                tr(
                    if (recorded) "اختر مجلدًا خارج بيانات التطبيق؛ يحفظ التفعيل فيه تلقائيًا عند تغييره. الملف لا يشمل المبيعات أو بيانات الربط الضريبي."
                    else "اختر ملف التفعيل أو مجلد نسخته السابقة. يتحقق البرنامج من التوقيع والجهاز والصلاحية قبل الاسترجاع."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // Hidden in restore mode and before the first backup, when saved is 0.
            if (recorded && saved > 0) {
                // Uses the fixed Asia/Riyadh zone (UTC+3) whatever the device zone is, so a save
                // at 21:30 UTC shows the next day's date.
                val savedDate = Instant.ofEpochMilli(saved)
                    .atZone(ZoneId.of("Asia/Riyadh"))
                    .toLocalDate()
                Text(
                    tr("آخر حفظ: {0}", savedDate.toString()),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Disabled while busy or when the caller passes enabled as false.
            ScreenButton(
                { launcher.launch(folder) },
                Modifier.fillMaxWidth().heightIn(48.dp).testTag("license-backup-folder"),
                !busy && enabled
            ) {
                Text(
                    tr(
                        if (recorded) "اختيار مجلد الحفظ" else "استرجاع التفعيل من مجلد"
                    )
                )
            }
            // Manual save is offered only when a license is recorded and a folder has been chosen.
            if (recorded && folder != null) {
                OutlinedButton(
                    onClick = {
                        if (busy) return@OutlinedButton
                        busy = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { service.saveIfConfigured() }
                                saved = service.lastSaved()
                                message = "حُفظ ملف التفعيل في المجلد المختار"
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                // Every failure gets the same text, which tells the user the
                                // installed license is unaffected.
                                message = "تعذر حفظ نسخة التفعيل؛ اختر المجلد مجددًا. ترخيصك الحالي محفوظ."
                            } finally {
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(48.dp),
                    enabled = !busy && enabled
                ) { Text(tr("حفظ نسخة الآن")) }
            }
            // Picking a single file is left entirely to the caller through onFile.
            TextButton(onClick = onFile, enabled = !busy && enabled) {
                Text(tr("اختيار ملف التفعيل"))
            }
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (message.isNotBlank()) {
                // message holds the source text, and tr is applied only when it is displayed.
                Text(tr(message), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
