/*
 * Saves settings with notify off while keeping the service's current automatic value, then hides
 * the opening notice.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity

private suspend fun updateOpeningNoticeConfigure(
    service: AppUpdates,
    user: State<UserEntity?>,
    visible: MutableState<Boolean>
) {
    // Throws if no user is signed in, so nothing is saved or hidden.
    val account = requireNotNull(user.value)
    service.configure(account.id, service.automatic, false)
    visible.value = false
}
