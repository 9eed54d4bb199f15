/*
 * Sets a device's mode to the option string, keyed by the device's id.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import org.json.JSONObject

fun applyDeviceOption(option: String, bridge: MenuBridge, context: Context, device: JSONObject) {
    // board_since is stamped only for STATUS or HANDOFF while no board device exists, and this
    // check runs before setDeviceMode.
    if (option in setOf("STATUS", "HANDOFF") && !bridge.store.hasBoardDevice()) context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putLong("board_since", System.currentTimeMillis()).apply()
    val store = bridge.store
    store.setDeviceMode(device.getString("id"), option)
}
