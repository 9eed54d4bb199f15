/*
 * Starts the menu connection at most once per user id. onLogin marks the id before any check, so
 * repeat calls for that id return false until a null id or a cancellation clears the mark, and
 * start runs only for a matching, active, permitted user while enabled, licensed and still
 * current.
 */
package sa.zalmetra.pos.menu

import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import java.util.concurrent.CancellationException

class MenuAutoConnect(
    private val user: suspend (String) -> UserEntity?,
    private val current: () -> String?,
    private val enabled: () -> Boolean,
    private val licensed: () -> Boolean,
    private val start: () -> Unit,
    private val failed: () -> Unit = {},
) {
    private var attempted: String? = null

    suspend fun onLogin(id: String?): Boolean {
        if (id == null) {
            attempted = null
            return false
        }
        if (attempted == id) return false
        attempted = id
        try {
            val account = user(id) ?: return false
            if (account.id != id || !account.isActive ||
                !AccessControl.has(account, AppPermission.MENU_AUTO_CONNECT) ||
                !enabled() || !licensed() || current() != id) {
                return false
            }
            start()
            return true
        } catch (error: CancellationException) {
            // A cancelled attempt may be retried for the same user.
            if (attempted == id) attempted = null
            throw error
        } catch (_: Exception) {
            failed()
            return false
        }
    }
}
