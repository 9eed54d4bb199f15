/*
 * Applies a mode option, then reloads devices and assigns them to Compose state on the caller's
 * context.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun applyOptionAndReload(option: String, bridge: MenuBridge, context: Context, device: JSONObject, devicesState: MutableState<List<JSONObject>>) {
    // Nothing is caught here, so a failure in either step reaches the caller and leaves
    // devicesState unchanged.
    withContext(Dispatchers.IO) { applyDeviceOption(option, bridge, context, device) }
    devicesState.value = withContext(Dispatchers.IO) { loadDevicesAfterOption(bridge) }
}
