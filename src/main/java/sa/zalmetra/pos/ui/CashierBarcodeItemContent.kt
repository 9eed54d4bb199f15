/*
 * Renders one cart row of a lazy list as a rounded full-width surface. An instance is passed as
 * the composable item-content lambda: it looks up the CartItem by index and tints the row when its
 * product id matches the current scan feedback. The paused flag, the quantity and price callbacks
 * and the shared price-editing state go unchanged to CashierBarcodeSummary.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.domain.CartItem

class CashierBarcodeItemContent(
    private val items: List<CartItem>,
    private val feedbackState: MutableState<BarcodeScanFeedback?>,
    private val paused: Boolean,
    private val decrement: (CartItem) -> Unit,
    private val increment: (CartItem) -> Unit,
    private val price: (CartItem, Double) -> Unit,
    private val priceEditingState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, so the lazy list's item count has to come from this
        // same list or the lookup throws.
        val item = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            // Highlight the row of the most recently scanned product
            color = if (item.product.id == feedbackState.value?.productId) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        ) {
            CashierBarcodeSummary(
                item = item,
                paused = paused,
                decrement = decrement,
                increment = increment,
                price = price,
                priceEditingState = priceEditingState
            )
        }
    }
}
