/*
 * Creates a shareable backup through the view model and offers it as a zip through the system
 * chooser. A localized outcome message is written into backupMessage.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import sa.zalmetra.shared.tr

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
