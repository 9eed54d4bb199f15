/*
 * Returns true only when receiving, automatic and notify in "smco-updates" are all true, and a
 * missing key counts as true.
 */
package sa.zalmetra.shared

import android.content.Context

object CashierUpdateReception {
    fun allowed(context: Context): Boolean {
        val preferences = context.getSharedPreferences("smco-updates", Context.MODE_PRIVATE)
        return preferences.getBoolean("receiving", true) &&
            preferences.getBoolean("automatic", true) &&
            preferences.getBoolean("notify", true)
    }
}
