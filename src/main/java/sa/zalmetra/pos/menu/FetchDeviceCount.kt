package sa.zalmetra.pos.menu

// FetchDeviceCount.kt — Menu POS: يقرأ عدد الأجهزة المقترنة من المخزن.
suspend fun fetchDeviceCount(bridge: MenuBridge): Int = bridge.store.deviceCount()
