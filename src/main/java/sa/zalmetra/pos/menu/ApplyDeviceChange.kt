/*
 * Runs applyDeviceName, then reloads the device list, both on the IO dispatcher, and publishes the
 * new list to Compose state.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun applyDeviceChange(bridge: MenuBridge, device: JSONObject, nameState: MutableState<String>, devicesState: MutableState<List<JSONObject>>, messageState: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { renameCartDevice(bridge, device, nameState) }
        val devices = withContext(Dispatchers.IO) { loadDevicesAfterOption(bridge) }
        devicesState.value = devices
    } catch (t: Throwable) {
        // A failure from either step lands here; a null message shows as an empty string.
        messageState.value = t.message.orEmpty()
    }
}
