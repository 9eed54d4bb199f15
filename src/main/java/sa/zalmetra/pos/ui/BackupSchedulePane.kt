/*
 * The scheduled backup part of the backup pane: every 1, 7 or 30 days (or never) into a chosen
 * folder, the opening reminder, save, run now, and the last result. The composable lambdas below
 * are its folder-picker and save buttons, three row labels and a close icon, each showing tr of
 * Arabic text.
 */
package sa.zalmetra.pos.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.tr

@Composable
internal fun BackupSchedulePane(backup: ScheduledBackup, user: UserEntity?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = backup.status.collectAsState().value
    val days = remember { mutableIntStateOf(status.days) }
    val folder = remember { mutableStateOf(status.folder) }
    val reminder = remember { mutableStateOf(status.reminder) }
    val message = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The schedule writes into the folder later, from a job, so both grants are kept.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) {
            runCatching { context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            folder.value = uri.toString()
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("النسخ الدوري"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            listOf(0 to "متوقف", 1 to "يوميًا", 7 to "أسبوعيًا", 30 to "شهريًا").forEach { (value, label) ->
                SettingsChoiceChip(selected = days.intValue == value, onClick = { days.intValue = value }) { Text(tr(label)) }
            }
        }
        Text(folder.value.ifBlank { tr("لم يُختر مجلد") }, style = MaterialTheme.typography.bodySmall)
        SettingsActions {
            SettingsOutlinedButton(onClick = { pickFolder.launch(null) }, label = folderPickerButtonContent)
            SettingsChoiceChip(selected = reminder.value, onClick = { reminder.value = true }) { Row(content = reminderLabelContent) }
            SettingsChoiceChip(selected = !reminder.value, onClick = { reminder.value = false }) { Row(content = noReminderLabelContent) }
        }
        SettingsActions {
            SettingsPrimaryButton(onClick = {
                saving.value = true
                scope.launch { saveBackupSchedule(backup, user, days, folder, reminder, message, saving) }
            }, enabled = !saving.value, label = saveButtonContent)
            SettingsOutlinedButton(onClick = {
                saving.value = true
                scope.launch { runBackupNowWithReport(backup, user, message, saving) }
            }, enabled = !saving.value && status.days > 0, label = backupLabelContent)
        }
        if (status.lastSuccess > 0) {
            Text(tr("آخر نسخة ناجحة: {0}", DateFormat.getDateTimeInstance().format(Date(status.lastSuccess))), style = MaterialTheme.typography.bodySmall)
        }
        if (status.error.isNotBlank()) Text(tr(status.error), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        if (message.value.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.value, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = { message.value = "" }, content = closeIconContent)
            }
        }
    }
}

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so these lambdas can
 * be passed there directly.
 */
private val folderPickerButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("اختيار مجلد النسخ")) }

private val saveButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("حفظ")) }

private val backupLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("النسخ الاحتياطي")) }

private val reminderLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("تذكيري بعد ٧ أيام")) }

private val noReminderLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("عدم التذكير لاحقًا")) }

/**
 * Takes no receiver; its tr text becomes the Close icon's content description.
 */
private val closeIconContent: @Composable () -> Unit =
    { Icon(Icons.Outlined.Close, tr("إغلاق")) }
