/*
 * Wraps the schedule write for UI callers. configureBackupSchedule runs on the IO dispatcher, its
 * outcome becomes the message text, and saving is cleared once both branches are done.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.tr

/**
 * Persists the schedule, reporting either a success message or the failure reason and
 * always lowering the saving flag.
 */
internal suspend fun saveBackupSchedule(
    backup: ScheduledBackup,
    user: UserEntity?,
    days: MutableIntState,
    folder: MutableState<String>,
    reminder: MutableState<Boolean>,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // runCatching turns any exception from the write, including the null-user error, into the
    // onFailure branch instead of propagating it.
    runCatching {
        withContext(Dispatchers.IO) {
            configureBackupSchedule(backup, user, days, folder, reminder)
        }
    }.onSuccess {
        message.value = tr("تم حفظ إعداد النسخ الدوري")
    }.onFailure {
        // A failure whose exception has no message sets message to an empty string.
        message.value = it.message ?: ""
    }
    saving.value = false
}
