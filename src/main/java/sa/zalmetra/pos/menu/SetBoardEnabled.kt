/*
 * Saves one device's board control flag through the bridge store.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Persists the board enabled flag for the given device. */
fun setBoardEnabled(
    bridge: MenuBridge,
    device: JSONObject,
    enabled: Boolean,
) {
    // Throws JSONException if the device has no id.
    bridge.store.setBoardControl(device.getString("id"), enabled)
}
