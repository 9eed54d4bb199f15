/*
 * Fetches the store's orders plus a device id-to-name map, returned as a pair.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reads [bridge]'s orders (history or current, per [history]) together with an
 * `id -> name` lookup of its devices.
 */
internal fun loadOrdersAndDevices(
    bridge: MenuBridge,
    history: MutableState<Boolean>,
): Pair<List<JSONObject>, Map<String, String>> {
    val orders = bridge.store.orders(history.value)
    // getString throws for a device without an id, and a repeated id keeps the last name.
    val names = bridge.store.devices().associate { it.getString("id") to it.optString("name") }
    return orders to names
}
