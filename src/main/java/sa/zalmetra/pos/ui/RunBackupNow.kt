/*
 * Resolves the user's id and hands it to ScheduledBackup.runNow. A null user throws before any
 * backup starts.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.UserEntity

/**
 * Runs a single backup immediately for the current user.
 */
internal suspend fun runBackupNow(
    backup: ScheduledBackup,
    user: UserEntity?,
) {
    backup.runNow(requireNotNull(user).id)
}
