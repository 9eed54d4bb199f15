/*
 * Remote updates are allowed when no pairing token is stored, or when receive stored allowed=true
 * with the current session. session is a new UUID each time the process starts, so a stored
 * permission lapses after a restart.
 */
package sa.zalmetra.shared

import android.content.Context
import java.util.UUID

object RemoteUpdateReception {
  const val PREFS = "cashier-update-policy"
  private val session = UUID.randomUUID().toString()

  fun allowed(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
      .getString("token", "").isNullOrEmpty() ||
      (prefs.getBoolean("allowed", false) && prefs.getString("session", null) == session)
  }

  fun receive(context: Context, allowed: Boolean) {
    check(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean("allowed", allowed)
      .putString("session", session)
      .commit())
  }
}
