/*
 * Orders cart items so that the one whose product id equals the latest scan feedback's product id
 * sorts first, reading the shared state on every comparison.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import kotlin.comparisons.compareValues
import sa.zalmetra.pos.domain.CartItem

// Descending order: the item matching the last scanned product comes first
class ProductFeedbackComparator(
    private val feedbackState: MutableState<BarcodeScanFeedback?>
) : Comparator<CartItem> {
    override fun compare(first: CartItem, second: CartItem): Int {
        // The arguments are swapped because false sorts before true, so a matching first item
        // gives a negative result.
        return compareValues(
            second.product.id == feedbackState.value?.productId,
            first.product.id == feedbackState.value?.productId
        )
    }
}
