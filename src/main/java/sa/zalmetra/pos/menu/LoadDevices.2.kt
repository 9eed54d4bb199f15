/*
 * Returns the bridge store's device list on the caller's dispatcher.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

internal suspend fun loadDevices(bridge: MenuBridge): List<JSONObject> {
    return bridge.store.devices()
}
