/*
 * Keeps backup reminder state per user in private shared preferences, under keys prefixed with the
 * user id. Snooze, disable and enable commit synchronously and throw if the write fails.
 */
package sa.zalmetra.pos.backup

import android.content.Context

class BackupReminderPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("backup-opening-reminder", Context.MODE_PRIVATE)

    fun enabled(userId: String): Boolean = !prefs.getBoolean("$userId:disabled", false)

    /**
     * If no "after" time is stored, the default of 0 makes an enabled user due at once.
     */
    fun due(userId: String, now: Long = System.currentTimeMillis()): Boolean =
        enabled(userId) && now >= prefs.getLong("$userId:after", 0)

    fun snoozeSevenDays(userId: String, now: Long = System.currentTimeMillis()) {
        check(prefs.edit()
            .putBoolean("$userId:disabled", false)
            .putLong("$userId:after", Math.addExact(now, SEVEN_DAYS))
            .commit())
    }

    fun disable(userId: String) {
        check(prefs.edit().putBoolean("$userId:disabled", true).remove("$userId:after").commit())
    }

    fun enable(userId: String) {
        check(prefs.edit().remove("$userId:disabled").remove("$userId:after").commit())
    }

    companion object {
        const val SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000
    }
}
