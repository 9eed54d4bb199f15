/*
 * Sets a device's enabled flag through the bridge on the IO dispatcher, then republishes the
 * stored device list.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun setDeviceEnabledAndReload(
    bridge: MenuBridge,
    device: JSONObject,
    enabled: Boolean,
    devices: MutableState<List<JSONObject>>,
) {
    withContext(Dispatchers.IO) { setBoardEnabled(bridge, device, enabled) }
    // Reloading after the write lets observers see what the store now holds.
    devices.value = withContext(Dispatchers.IO) { bridge.store.devices() }
}
