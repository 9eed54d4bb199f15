/*
 * Prepares a release's APK through AppUpdates for the signed-in user. It then hands the APK to the
 * Android package installer as a FileProvider content URI. If this app may not yet install
 * packages, it sends the user to grant that first. Progress text goes to messageState.
 */
package sa.zalmetra.pos.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider

import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.shared.tr

private suspend fun installUpdate(
    service: AppUpdates,
    release: UpdateRelease,
    context: Context,
    userState: State<UserEntity?>,
    viewModel: PosViewModel,
    messageState: MutableState<String>
) {
    val user = requireNotNull(userState.value)
    // The APK is prepared before the permission check, so the permission redirect ends this call
    // and installing needs a second call after the grant.
    val apk = service.beforeInstall(user.id, release, { canInstall(viewModel) })
    if (!context.packageManager.canRequestPackageInstalls()) {
        // Send the user to this package's "install unknown apps" grant screen.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
        )
        messageState.value = tr("اسمح بالتثبيت من ACME ثم ارجع واضغط بدء التثبيت")
        return
    }
    // This throws IllegalStateException if canInstall now reports false, so no installer is
    // launched.
    check(canInstall(viewModel))
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
    messageState.value = tr("أكمل موافقة Android؛ إلغاء التثبيت لا يحذف نسختك الاحتياطية")
}
