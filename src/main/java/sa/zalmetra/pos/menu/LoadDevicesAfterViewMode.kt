/*
 * Returns the store's current device list, read through the bridge.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

fun loadDevicesAfterViewMode(bridge: MenuBridge): List<JSONObject> {
    val store = bridge.store
    return store.devices()
}
