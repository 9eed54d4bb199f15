package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Refreshes the device list after a second capability change. */
fun fetchDevicesAfterSecond(bridge: MenuBridge): List<JSONObject> =
    bridge.store.devices()
