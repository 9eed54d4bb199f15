/*
 * Saves a new notify choice with the current automatic value for the signed-in user, then updates
 * the notify state.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity

private suspend fun configureNotify(
    service: AppUpdates,
    value: Boolean,
    user: State<UserEntity?>,
    automatic: MutableState<Boolean>,
    notify: MutableState<Boolean>
) {
    // Throws if no user is signed in, before anything is saved.
    val account = requireNotNull(user.value)
    service.configure(account.id, automatic.value, value)
    notify.value = value
}
