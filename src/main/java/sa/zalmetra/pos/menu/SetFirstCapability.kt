/*
 * Saves one device's first menu flag through the bridge store.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Persists the first menu capability for the given device. */
fun setFirstCapability(
    bridge: MenuBridge,
    device: JSONObject,
    value: Boolean,
) {
    // getString throws JSONException when the device has no id.
    bridge.store.setMenuCapabilities(
        device.getString("id"),
        search = value,
    )
}
