/*
 * Mirrors saveBackupSchedule for an immediate backup: runBackupNow runs on the IO dispatcher and
 * its outcome becomes message text.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.tr

/**
 * Runs an immediate backup, reporting success or the failure reason and always lowering
 * the saving flag.
 */
internal suspend fun runBackupNowWithReport(
    backup: ScheduledBackup,
    user: UserEntity?,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    runCatching {
        // A null user fails inside this block too and is reported through onFailure.
        withContext(Dispatchers.IO) { runBackupNow(backup, user) }
    }.onSuccess {
        message.value = tr("تم إنشاء النسخة الاحتياطية")
    }.onFailure {
        // An exception without a message leaves message empty.
        message.value = it.message ?: ""
    }
    saving.value = false
}
