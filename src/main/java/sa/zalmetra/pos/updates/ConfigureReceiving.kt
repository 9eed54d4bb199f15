/*
 * Saves the receiving choice along with the current automatic and notify values for the signed-in
 * user.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity

private suspend fun configureReceiving(
    service: AppUpdates,
    value: Boolean,
    user: State<UserEntity?>,
    automatic: MutableState<Boolean>,
    notify: MutableState<Boolean>,
    receiving: MutableState<Boolean>
) {
    val account = requireNotNull(user.value)
    service.configure(account.id, automatic.value, notify.value, value)
    // Set only after configure returns, so an exception there leaves the shown state unchanged.
    receiving.value = value
}
