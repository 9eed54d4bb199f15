/*
 * Returns the saved theme name. If none is saved yet, it picks one once and stores it: "android15"
 * for a fresh install and "slate" otherwise.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.SharedPreferences

object InstallThemePreferences {
    fun initialize(context: Context): String {
        val preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        preferences.getString("theme", null)?.let { return it }
        // An install counts as fresh only if its install and update times match, smco-pos.db is
        // absent and no appearance preferences exist. Any exception counts as not fresh.
        val freshInstall = runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.firstInstallTime == packageInfo.lastUpdateTime &&
                !context.getDatabasePath("smco-pos.db").exists() &&
                preferences.all.isEmpty()
        }.getOrDefault(false)
        return resolve(preferences, freshInstall)
    }

    internal fun resolve(prefs: SharedPreferences, freshInstall: Boolean): String =
        prefs.getString("theme", null) ?: run {
            val theme = if (freshInstall) "android15" else "slate"
            // commit writes synchronously, so the chosen theme is already stored when it is
            // returned. Later calls then return it at the getString check.
            prefs.edit().putString("theme", theme).commit()
            theme
        }
}
