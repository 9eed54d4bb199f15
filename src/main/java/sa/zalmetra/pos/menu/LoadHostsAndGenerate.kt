/*
 * Looks up local addresses off the main thread, stores them, picks the first as the pairing host,
 * then issues an invitation for the current selection.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.MenuPairingQr

// LoadHostsAndGenerate.kt — Menu POS: loads local addresses, picks the first as host, and issues an invitation.
suspend fun loadHostsAndGenerate(context: Context, hostsState: MutableState<List<String>>, hostState: MutableState<String>, selectedState: MutableState<String>, bridge: MenuBridge, busyState: MutableState<Boolean>, errorState: MutableState<String?>, invitationState: MutableState<MenuPairingQr?>, bitmapState: MutableState<ImageBitmap?>, completedState: MutableState<Boolean>, userId: String, invitationDevicesState: MutableState<Set<String>>) {
    // Runs on Dispatchers.IO; this function resumes only after the lookup finishes.
    val hosts = withContext(Dispatchers.IO) { pairingLocalAddresses(context) }
    // With two addresses, the first becomes the host; with none, the host is set to an empty
    // string.
    hostsState.value = hosts; hostState.value = hostsState.value.firstOrNull().orEmpty()
    generatePairing(bridge, context, busyState, errorState, invitationState, bitmapState, completedState, userId, invitationDevicesState, hostState, selectedState.value)
}
