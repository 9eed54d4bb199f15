/*
 * Saves a new automatic choice with the current notify value, then updates the automatic state.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity

private suspend fun configureAutomatic(
    service: AppUpdates,
    value: Boolean,
    user: State<UserEntity?>,
    notify: MutableState<Boolean>,
    automatic: MutableState<Boolean>
) {
    val account = requireNotNull(user.value)
    service.configure(account.id, value, notify.value)
    // Reached only if configure returns normally, keeping state in step with what was saved.
    automatic.value = value
}
