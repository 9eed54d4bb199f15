/*
 * Deletes a device by its id on the IO dispatcher, then reloads the shown device list and clears
 * the pending deletion.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun deleteDevice(
    bridge: MenuBridge,
    device: JSONObject,
    devices: MutableState<List<JSONObject>>,
    deletingDevice: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    runCatching {
        withContext(Dispatchers.IO) { bridge.store.revokeDevice(device.getString("id")) }
        // The reload runs only after deletion succeeds; a throw from either call skips both state
        // updates and sets message instead.
        val list = withContext(Dispatchers.IO) { bridge.store.devices() }
        devices.value = list
        deletingDevice.value = null
    }
        .onFailure { message.value = it.message.orEmpty() }
}
