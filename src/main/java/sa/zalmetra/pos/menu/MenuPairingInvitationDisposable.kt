/*
 * Cleanup handle for a DisposableEffect that cancels the pending pairing invitation.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import sa.zalmetra.shared.MenuPairingQr

public class MenuPairingInvitationDisposable(
    private val bridge: MenuBridge,
    private val latestInvitation: State<MenuPairingQr?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at disposal time, so the latest invitation is cancelled; null cancels
        // nothing.
        latestInvitation.value?.let(bridge::cancelPairingInvitation)
    }
}
