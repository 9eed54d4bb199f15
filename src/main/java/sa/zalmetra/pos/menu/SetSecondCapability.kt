/*
 * Saves one device's second menu flag through the bridge store.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Persists the second menu capability for the given device. */
fun setSecondCapability(
    bridge: MenuBridge,
    device: JSONObject,
    value: Boolean,
) {
    // getString throws JSONException when the device has no id.
    bridge.store.setMenuCapabilities(
        device.getString("id"),
        notes = value,
    )
}
