/*
 * Returns the store's device list as JSON objects, running on whatever dispatcher the caller uses.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

private suspend fun loadCartDevices(bridge: MenuBridge): List<JSONObject> {
    return bridge.store.devices()
}
