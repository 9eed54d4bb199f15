/*
 * Sets a device's mode to VIEW when viewOnly is true, otherwise to MENU.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

fun applyViewMode(bridge: MenuBridge, device: JSONObject, viewOnly: Boolean) {
    val store = bridge.store
    store.setDeviceMode(device.getString("id"), if (viewOnly) "VIEW" else "MENU")
}
