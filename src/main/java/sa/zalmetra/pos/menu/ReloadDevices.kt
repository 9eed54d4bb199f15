/*
 * Fetches the store's device list again, on the caller's dispatcher, for reuse after changes.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

private suspend fun reloadDevices(bridge: MenuBridge): List<JSONObject> {
    return bridge.store.devices()
}
