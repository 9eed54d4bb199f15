/*
 * One cart line, priced in minor units with quantity in thousandths. Unit price and cost add the
 * chosen options to the product's values, unless saleUnitPriceMinor overrides the price.
 * calculation passes the resulting discount and the tax settings to
 * InvoiceCalculator.calculateLine.
 */
package sa.zalmetra.pos.domain

import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.shared.OfferQuote
import sa.zalmetra.shared.ProductChoice
import sa.zalmetra.shared.ProductOptions

data class CartItem(
    val product: ProductEntity,
    val quantityMilli: Long = 1_000L,
    val discountMinor: Long = 0L,
    val notes: String? = null,
    val choices: List<ProductChoice> = emptyList(),
    val promotion: OfferQuote? = null,
    val complimentary: Boolean = false,
    val saleUnitPriceMinor: Long? = null,
) {
    val key: String get() = ProductOptions.key(product.id, choices.map { it.id })
    val catalogUnitPriceMinor: Long get() = Math.addExact(product.salePriceMinor, choices.sumOf { it.price })
    val unitPriceMinor: Long get() = saleUnitPriceMinor ?: catalogUnitPriceMinor
    val unitCostMinor: Long get() = Math.addExact(product.costMinor, choices.sumOf { it.cost })
    /**
     * The per-unit promotion discount is scaled by quantity and rounded half up, so 100 per unit
     * at 2500 milli gives 250.
     */
    val promotionDiscountMinor: Long get() = (
        BigDecimal.valueOf(promotion?.discountPerUnit ?: 0L)
            .multiply(BigDecimal.valueOf(quantityMilli))
            .divide(BigDecimal.valueOf(1_000L), 0, RoundingMode.HALF_UP)
        ).longValueExact()
    /**
     * A complimentary line discounts its whole undiscounted gross, so its net and tax come to
     * zero. Otherwise the larger of the manual and promotion discounts applies, never their sum.
     */
    val effectiveDiscountMinor: Long get() = if (complimentary) InvoiceCalculator.calculateLine(
        quantityMilli, Money(unitPriceMinor), Money(0), if (product.isTaxable) product.taxRateBasisPoints else 0, product.priceIncludesTax
    ).gross.minor else maxOf(discountMinor, promotionDiscountMinor)
    /**
     * The name is shown only when the promotion's discount is the one actually applied.
     */
    val appliedPromotionName: String? get() = promotion?.takeIf { !complimentary && it.offer.printName && promotionDiscountMinor > 0 && promotionDiscountMinor >= discountMinor }?.offer?.name
    val receiptNotes get() = listOf(ProductOptions.summary(choices, false), notes.orEmpty()).filter(String::isNotBlank).joinToString(" • ").ifBlank { null }
    val calculation get() = InvoiceCalculator.calculateLine(
        quantityMilli, Money(unitPriceMinor), Money(effectiveDiscountMinor),
        if (product.isTaxable) product.taxRateBasisPoints else 0,
        product.priceIncludesTax,
    )
}
