/*
 * Reads the current values out of the Compose state holders and passes them, with the user's id,
 * to ScheduledBackup.configure in a single call.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.UserEntity

/**
 * Persists the backup schedule (days, folder, reminder) for the current user.
 */
internal suspend fun configureBackupSchedule(
    backup: ScheduledBackup,
    user: UserEntity?,
    days: MutableIntState,
    folder: MutableState<String>,
    reminder: MutableState<Boolean>,
) {
    // requireNotNull throws IllegalArgumentException for a null user, so configure is never
    // reached without one.
    backup.configure(
        requireNotNull(user).id,
        days.intValue,
        folder.value,
        reminder.value,
    )
}
