/*
 * Sends nameState's current value to the store, without switching dispatchers. Any store exception
 * reaches the caller.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** يعيد تسمية جهاز بناءً على معرّفه. */
internal suspend fun renameCartDevice(
    bridge: MenuBridge,
    device: JSONObject,
    nameState: MutableState<String>
) {
    // getString throws if the JSON object has no "id".
    bridge.store.renameDevice(device.getString("id"), nameState.value)
}
