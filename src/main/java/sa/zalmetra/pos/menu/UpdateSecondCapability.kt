/*
 * Saves a device's second menu flag, then reloads devices into Compose state.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Updates the second capability of a device and reloads the device list. */
suspend fun updateSecondCapability(
    bridge: MenuBridge,
    device: JSONObject,
    value: Boolean,
    devices: MutableState<List<JSONObject>>,
) {
    withContext(Dispatchers.IO) {
        setSecondCapability(bridge, device, value)
    }
    // Starts only after the write has returned.
    val nextDevices = withContext(Dispatchers.IO) {
        fetchDevicesAfterSecond(bridge)
    }
    // Assigned back on the caller's context after both IO steps finish.
    devices.value = nextDevices
}
