/*
 * Reads the current device list from the bridge's store.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

fun loadDevicesAfterOption(bridge: MenuBridge): List<JSONObject> {
    val store = bridge.store
    return store.devices()
}
