/*
 * Switches a device between VIEW and MENU, then reloads devices, with both steps on the IO
 * dispatcher.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun applyViewModeAndReload(bridge: MenuBridge, device: JSONObject, viewOnly: Boolean, devicesState: MutableState<List<JSONObject>>) {
    withContext(Dispatchers.IO) { applyViewMode(bridge, device, viewOnly) }
    // The assignment runs back on the caller's context once the load returns.
    devicesState.value = withContext(Dispatchers.IO) { loadDevicesAfterViewMode(bridge) }
}
