/*
 * Keeps the signed-in user across app starts: the user id and a proof derived from the user's
 * stored credentials, in private preferences. A changed password, salt, role or permissions, or a
 * deactivated account, gives another proof, so restoreSession then refuses the saved one.
 */
package sa.zalmetra.pos.security

import android.content.Context
import java.security.MessageDigest
import sa.zalmetra.pos.data.UserEntity

class SavedSession(context: Context) {
    private val preferences = context.getSharedPreferences("saved-session", Context.MODE_PRIVATE)

    fun save(user: UserEntity) {
        check(preferences.edit().putString("userId", user.id).putString("proof", proof(user)).commit())
    }

    /** The saved (user id, proof), or null when nothing is saved. */
    fun load(): Pair<String, String>? {
        val id = preferences.getString("userId", null) ?: return null
        val proof = preferences.getString("proof", null) ?: return null
        return id to proof
    }

    fun read(): Pair<String, String>? = load()

    fun clear() {
        preferences.edit().clear().commit()
    }

    companion object {
        fun proof(user: UserEntity): String =
            MessageDigest.getInstance("SHA-256")
                .digest(listOf(user.id, user.passwordHash, user.passwordSalt, user.role, user.permissionsCsv, user.isActive.toString()).joinToString("\n").toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
