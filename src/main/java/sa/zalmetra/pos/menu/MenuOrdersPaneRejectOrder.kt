/*
 * Rejects an order through the bridge on the IO dispatcher, then updates the shared orders, error
 * and working states.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.shared.tr

/** Marks an order REJECTED and drops it from [orders]; clears [working] when done. */
internal suspend fun rejectOrder(
    bridge: MenuBridge,
    order: JSONObject,
    orders: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    working: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { bridge.mark(order.getString("id"), "REJECTED") }
        // Drop the rejected order from the local list.
        orders.value = orders.value.filterNot { it.getString("id") == order.getString("id") }
    } catch (e: Exception) {
        // Any failure leaves orders untouched and stores this translated message instead.
        error.value = tr("تعذر تحديث الطلب؛ حاول مجددًا")
    } finally {
        // Cleared on every exit path, whether the call succeeds or fails.
        working.value = null
    }
}
