/*
 * Reads the current selection and hands it, with the bridge, context, user and all UI state
 * holders, to generatePairing.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import sa.zalmetra.shared.MenuPairingQr

// GenerateInvitation.kt — Menu POS: يصدر دعوة اقتران بالاختيار الحالي.
suspend fun generateInvitation(selectedState: MutableState<String>, bridge: MenuBridge, context: Context, busyState: MutableState<Boolean>, errorState: MutableState<String?>, invitationState: MutableState<MenuPairingQr?>, bitmapState: MutableState<ImageBitmap?>, completedState: MutableState<Boolean>, userId: String, invitationDevicesState: MutableState<Set<String>>, hostState: MutableState<String>) {
    // The selection is read once at call time, so a change during the suspended call does not
    // affect this invitation.
    val selected = selectedState.value
    generatePairing(bridge, context, busyState, errorState, invitationState, bitmapState, completedState, userId, invitationDevicesState, hostState, selected)
}
