package sa.zalmetra.pos.menu

import org.json.JSONObject

// CurrentDevices.kt — Menu POS: يقرأ قائمة الأجهزة المقترنة الحالية.
suspend fun currentDevices(bridge: MenuBridge): List<JSONObject> = bridge.store.devices()
