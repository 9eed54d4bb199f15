/*
 * Issues an invitation exactly as generateInvitation does: it reads the current selection and
 * delegates to generatePairing with the same states.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import sa.zalmetra.shared.MenuPairingQr

// GenerateInvitationRetry.kt — Menu POS: يصدر دعوة اقتران بالاختيار الحالي.
suspend fun generateInvitationRetry(selectedState: MutableState<String>, bridge: MenuBridge, context: Context, busyState: MutableState<Boolean>, errorState: MutableState<String?>, invitationState: MutableState<MenuPairingQr?>, bitmapState: MutableState<ImageBitmap?>, completedState: MutableState<Boolean>, userId: String, invitationDevicesState: MutableState<Set<String>>, hostState: MutableState<String>) {
    // The selection is read fresh, so this call uses whatever is selected now, not the choice of
    // an earlier attempt.
    val selected = selectedState.value
    generatePairing(bridge, context, busyState, errorState, invitationState, bitmapState, completedState, userId, invitationDevicesState, hostState, selected)
}
