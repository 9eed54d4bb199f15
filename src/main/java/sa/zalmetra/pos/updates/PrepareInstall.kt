/*
 * Prepares a release for the signed-in user, handing the service an install check from the view
 * model, then marks the install ready.
 */
package sa.zalmetra.pos.updates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.shared.tr

private suspend fun prepareInstall(
    service: AppUpdates,
    release: UpdateRelease,
    user: State<UserEntity?>,
    viewModel: PosViewModel,
    ready: MutableState<Boolean>,
    message: MutableState<String>
) {
    val account = requireNotNull(user.value)
    // apkInstallCheck returns a function, not a value, so the service decides when to evaluate it.
    service.prepare(account.id, release, apkInstallCheck(viewModel))
    // Set only if prepare returns without throwing; the message then invites the user to start
    // installing.
    ready.value = true
    message.value = tr("ملف التحديث مطابق والنسخة الاحتياطية سليمة؛ يمكنك بدء التثبيت")
}
