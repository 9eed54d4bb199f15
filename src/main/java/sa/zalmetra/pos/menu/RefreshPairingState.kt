/*
 * Checks pairing-admin access for the user, then refills the device, limit and local-address
 * states.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// RefreshPairingState.kt — Menu POS: يتحقق من صلاحية مدير الاقتران ثم يحدّث الأجهزة والحد وعناوين الشبكة.
suspend fun refreshPairingState(bridge: MenuBridge, userId: String, context: Context, devicesState: MutableState<List<JSONObject>>, limitState: MutableState<Int?>, hostsState: MutableState<List<String>>) {
    // Runs first, so if it throws, no state is changed.
    bridge.requirePairingAdmin(userId)
    devicesState.value = bridge.store.devices(); limitState.value = bridge.menuDeviceLimit()
    // The address lookup runs on the caller's dispatcher here.
    hostsState.value = pairingLocalAddresses(context)
}
