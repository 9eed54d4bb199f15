/*
 * Renders one row of the orders list: it picks the order by index, resolves a device label, and
 * gives the card review and reject callbacks bound to that order.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Item content of the orders list: shows the order at the given index in [items] as a
 * [MenuOrderCard], naming its device from [names] or, failing that, from the order's
 * own `deviceName`.
 */
internal class MenuOrdersItemContent(
    private val items: List<JSONObject>,
    private val busy: Boolean,
    private val names: Map<String, String>,
    private val review: (JSONObject) -> Unit,
    private val reject: (JSONObject) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // Device ids missing from names fall back to the order's own deviceName field.
        val deviceName = names[order.optString("device")] ?: order.optString("deviceName")
        // Remembered per callback and order, so recompositions give the card the same lambda
        // rather than a new one.
        val onReview = remember(review, order) { { review(order) } }
        val onReject = remember(reject, order) { { reject(order) } }
        MenuOrderCard(
            order,
            busy,
            deviceName,
            onReview,
            onReject,
        )
    }
}
