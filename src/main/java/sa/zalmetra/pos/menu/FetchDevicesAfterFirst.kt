package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Refreshes the device list after a first capability change. */
fun fetchDevicesAfterFirst(bridge: MenuBridge): List<JSONObject> =
    bridge.store.devices()
