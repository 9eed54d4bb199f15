/*
 * Authorizes the signed-in user for updates, clears the ready flag, then checks for a release and
 * shows a translated message for either outcome.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.tr

private suspend fun authorizeAndCheck(
    service: AppUpdates,
    user: State<UserEntity?>,
    ready: MutableState<Boolean>,
    message: MutableState<String>
) {
    val account = requireNotNull(user.value)
    service.authorize(account.id)
    // Reset so prepareInstall must succeed again before ready is true.
    ready.value = false
    val found = service.check()
    // A null result from check takes the first message.
    message.value =
        if (found == null) tr("لا يوجد تحديث مناسب لهذا الجهاز") else tr("يوجد تحديث؛ راجع تفاصيله قبل المتابعة")
}
