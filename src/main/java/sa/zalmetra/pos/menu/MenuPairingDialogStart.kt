/*
 * Starts pairing by handing all dialog state to menuPairingDialogGenerate, adding the current
 * selection as its last argument.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import sa.zalmetra.shared.MenuPairingQr

internal suspend fun menuPairingDialogStart(
    selected: MutableState<String>,
    bridge: MenuBridge,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    invitation: MutableState<MenuPairingQr?>,
    bitmap: MutableState<ImageBitmap?>,
    completed: MutableState<Boolean>,
    userId: String,
    invitationDevices: MutableState<Set<String>>,
    host: MutableState<String>,
) {
    // selected.value is read once here, so changing the selection later does not affect this
    // generation.
    generatePairing(
        bridge, context, busy, error, invitation, bitmap, completed, userId, invitationDevices, host, selected.value,
    )
}
