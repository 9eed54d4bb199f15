package sa.zalmetra.pos.menu

import org.json.JSONObject

/** Refreshes the device list after a board toggle. */
fun fetchDevicesAfterBoard(bridge: MenuBridge): List<JSONObject> =
    bridge.store.devices()
