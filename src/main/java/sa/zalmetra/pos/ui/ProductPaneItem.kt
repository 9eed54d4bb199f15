/*
 * Builds each product grid cell. The cell reads how many of the product are already in the cart,
 * with 0 when it is absent. It prices the product through CartItem, choosing the best offer among
 * enabled promotions that match it at state.pricedAt. It then hands the quantity and price,
 * together with an add-to-cart click handler, to ProductCard. The price is not remembered, so it
 * is recomputed on every recomposition of the cell.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.shared.OfferPricing

/**
 * The click lambda is remembered per viewModel and product, so a card keeps the same handler until
 * either one changes; itemHeight is read as dp.
 */
internal class ProductPaneItem(
    private val items: List<ProductEntity>,
    private val cartQuantities: Map<String, Long>,
    private val itemHeight: Float,
    private val state: PosUiState,
    private val viewModel: PosViewModel
) {
    // Grid cell content for the product at the given index.
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val product = items[index]
        val quantity = cartQuantities[product.id] ?: 0L
        val promotions = state.promotions
        // Price of a single unit with the best applicable enabled promotion.
        val subtotal = CartItem(
            product = product,
            promotion = OfferPricing.best(
                promotions.filter { promotion ->
                    promotion.enabled &&
                            promotion.matches(product)
                }.map(PromotionEntity::offer),
                product.salePriceMinor,
                0L,
                state.pricedAt
            )
        ).calculation.total
        val onClick = remember(viewModel, product) {
            { viewModel.addProduct(product) }
        }
        CashierProductCard(
            product,
            quantity,
            itemHeight.dp,
            subtotal.minor,
            onClick
        )
    }
}
