/*
 * Holds the immutable screen state of the point-of-sale view: catalog, cart, order options,
 * customer and loyalty selection, and completion progress. Filtered products and cart totals are
 * computed on every read, never stored.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money

data class PosUiState(
    val categories: List<CategoryEntity> = emptyList(),
    val products: List<ProductEntity> = emptyList(),
    val cart: List<CartItem> = emptyList(),
    val query: String = "",
    val selectedCategoryId: String? = null,
    val orderType: String = "TAKEAWAY",
    val diningLabel: String = "",
    val internalPaymentClaim: String = "",
    val selectedCustomerId: String? = null,
    val loyaltyRedeemedMinor: Long = 0,
    val isCompleting: Boolean = false,
    val loyaltyConfig: LoyaltyConfigEntity = LoyaltyConfigEntity(),
    val promotions: List<PromotionEntity> = emptyList(),
    val pricedAt: Long = 0,
    val catalogLoaded: Boolean = true,
) {
    /**
     * Keeps products in the selected category, or all when none is selected, that also match the
     * trimmed query case-insensitively in any non-null name, number, SKU or barcode. For example,
     * " 123 " matches barcode "A1234".
     */
    val visibleProducts: List<ProductEntity>
        get() = products.filter { product ->
            (selectedCategoryId == null || product.categoryId == selectedCategoryId) &&
                (query.isBlank() || listOfNotNull(
                    product.nameAr,
                    product.nameEn,
                    product.productNumber,
                    product.sku,
                    product.barcode,
                ).any { it.contains(query.trim(), ignoreCase = true) })
        }

    /**
     * Totals re-sum each cart line's precomputed calculation on every access, so they always
     * reflect the current cart.
     */
    val subtotal: Money get() = Money(cart.sumOf { it.calculation.gross.minor })
    val discount: Money get() = Money(cart.sumOf { it.calculation.discount.minor })
    val tax: Money get() = Money(cart.sumOf { it.calculation.tax.minor })
    val total: Money get() = Money(cart.sumOf { it.calculation.total.minor })
    /**
     * Quantities are in thousandths, and integer division truncates the sum: 1500 plus 2000 milli
     * gives 3500, reported as 3.
     */
    val itemCount: Long get() = cart.sumOf { it.quantityMilli } / 1000
}
