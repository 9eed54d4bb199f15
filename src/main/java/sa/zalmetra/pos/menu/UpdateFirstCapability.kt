/*
 * Saves a device's first menu flag, then reloads devices into Compose state.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Updates the first capability of a device and reloads the device list. */
suspend fun updateFirstCapability(
    bridge: MenuBridge,
    device: JSONObject,
    value: Boolean,
    devices: MutableState<List<JSONObject>>,
) {
    withContext(Dispatchers.IO) {
        setFirstCapability(bridge, device, value)
    }
    // Starts only after the write has returned.
    val nextDevices = withContext(Dispatchers.IO) {
        fetchDevicesAfterFirst(bridge)
    }
    // Assigned back on the caller's context after both IO steps finish.
    devices.value = nextDevices
}
