/*
 * Revokes a device's access in the bridge store by its id.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

internal suspend fun revokeDeviceAccess(bridge: MenuBridge, device: JSONObject) {
    bridge.store.revokeDevice(device.getString("id"))
}
