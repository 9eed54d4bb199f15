/*
 * Thin MenuBridge wrappers: fetchVersion requests a basket clear and keeps its version, which
 * fetchResult needs to await that outcome.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

internal suspend fun fetchVersion(bridge: MenuBridge, id: String): Long = bridge.clearDeviceCart(id)

internal suspend fun fetchResult(bridge: MenuBridge, id: String, version: Long): String? = BoardResultPoll(bridge, id, version)()

private suspend fun loadDevices(bridge: MenuBridge): List<JSONObject> = bridge.store.devices()
