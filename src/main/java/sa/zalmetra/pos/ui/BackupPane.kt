/*
 * The backup pane: back up now to a chosen file, share a backup, restore a backup (applied at the
 * next start) or a fiscal device's backup, copy the products to a file and back, and the schedule.
 * shareBackup creates a shareable backup through the view model and offers it as a zip through the
 * system chooser. A localized outcome message is written into backupMessage.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.shared.tr

@Composable
internal fun BackupPane(viewModel: PosViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backupMessage = remember { mutableStateOf<String?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    val exportBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? -> uri?.let(viewModel::exportBackup) }
    val restoreBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> uri?.let(viewModel::restoreBackup) }
    val restoreFiscal = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> uri?.let(viewModel::restoreFiscalDeviceBackup) }
    val exportProducts = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? -> uri?.let(viewModel::exportProductsCopy) }
    val restoreProducts = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> uri?.let(viewModel::restoreProductsCopy) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("النسخ الاحتياطي"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            SettingsPrimaryButton(onClick = { exportBackup.launch("SMCO-backup.zip") }) { Text(tr("نسخ احتياطي الآن")) }
            SettingsOutlinedButton(onClick = {
                backupBusy.value = true
                scope.launch { shareBackup(viewModel, context, backupMessage, backupBusy) }
            }, enabled = !backupBusy.value) { Text(tr("مشاركة نسخة")) }
        }
        backupMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(tr("الاسترجاع"), style = MaterialTheme.typography.titleMedium)
        Text(tr("تُفحص النسخة الآن وتُسترجع عند فتح التطبيق مرة أخرى، وتحل محل البيانات الحالية."), style = MaterialTheme.typography.bodySmall)
        SettingsActions {
            SettingsOutlinedButton(onClick = { restoreBackup.launch(arrayOf("application/zip", "application/octet-stream")) }, destructive = true) { Text(tr("استرجاع نسخة")) }
            SettingsOutlinedButton(onClick = { restoreFiscal.launch(arrayOf("application/zip", "application/octet-stream")) }, destructive = true) { Text(tr("استرجاع نسخة جهاز ضريبي")) }
        }
        Text(tr("نسخة المنتجات"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            SettingsOutlinedButton(onClick = { exportProducts.launch("SMCO-products.zip") }) { Text(tr("حفظ نسخة المنتجات")) }
            SettingsOutlinedButton(onClick = { restoreProducts.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text(tr("استرجاع نسخة المنتجات")) }
        }
        BackupSchedulePane(
            (context.applicationContext as SmcoPosApplication).container.scheduledBackup,
            viewModel.currentUser.collectAsState().value,
        )
    }
}

private suspend fun shareBackup(
    viewModel: PosViewModel,
    context: Context,
    backupMessage: MutableState<String?>,
    backupBusy: MutableState<Boolean>
) {
    // runCatching wraps both the backup creation and startActivity, so a failure in either goes to
    // onFailure.
    val result = runCatching {
        val shareUri = viewModel.createShareableBackup()
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            // Without this grant, the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(share, tr("رفع النسخة إلى Google Drive أو إرسالها بالبريد"))
        context.startActivity(chooser)
    }
    result.onSuccess {
        backupMessage.value = tr("النسخة جاهزة؛ اختر Drive أو البريد وأكمل الرفع من التطبيق المختار.")
    }
    result.onFailure { error ->
        backupMessage.value = tr("تعذر تجهيز النسخة: {0}", error.message ?: tr("راجع مساحة الجهاز وتطبيق المشاركة"))
    }
    // Runs after either branch, so the busy flag is always cleared.
    backupBusy.value = false
}
