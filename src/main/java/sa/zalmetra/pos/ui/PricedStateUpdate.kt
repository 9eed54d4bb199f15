/*
 * Reprices a point-of-sale cart by giving each line without a manual sale price the best offer
 * quote from its enabled, matching promotions. The new state then holds that cart, the promotions,
 * a loyalty config and the pricing time used.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.shared.OfferPricing

private class PricedStateUpdate : suspend (PosUiState, List<PromotionEntity>, LoyaltyConfigEntity?, Long) -> PosUiState {
    override suspend fun invoke(
        state: PosUiState,
        promotions: List<PromotionEntity>,
        loyalty: LoyaltyConfigEntity?,
        pricingTime: Long
    ): PosUiState {
        // Offers are evaluated at the later of the given time and now
        val at = maxOf(pricingTime, System.currentTimeMillis())
        val cart = state.cart.map { line ->
            // Lines with a manual sale price get no offer quote
            val quote = if (line.saleUnitPriceMinor != null) null else promotions
                .filter { it.enabled && it.matches(line.product) }
                .map { it.offer() }
                .let { offers ->
                    val modifiers = line.choices.sumOf { it.price }
                    // The base is the product's sale price, and modifiers is the summed price of
                    // the line's choices; for example, choices priced 150 and 50 give 200.
                    OfferPricing.best(offers, line.product.salePriceMinor, modifiers, at)
                }
            line.copy(quote = quote)
        }
        // A null loyalty config falls back to a default-constructed one. The stored pricing time
        // is the clamped value, so it is never earlier than the moment of this call.
        return state.copy(
            cart = cart,
            loyaltyConfig = loyalty ?: LoyaltyConfigEntity(),
            promotions = promotions,
            pricingTime = at
        )
    }
}
