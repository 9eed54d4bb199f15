/*
 * A cold flow that sleeps until the next pricing change, so collectors get a fresh timestamp just
 * when prices may differ.
 */
package sa.zalmetra.pos.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.shared.OfferPricing

// Emits the current time now and again each time the pricing of an enabled offer changes.
internal fun pricingClock(offers: List<PromotionEntity>): Flow<Long> = flow {
    var now = System.currentTimeMillis()
    emit(now)
    while (true) {
        // A null next change completes the flow after its last emission.
        val changedAt = OfferPricing.nextChange(offers.filter { it.enabled }.map(PromotionEntity::offer), now)
            ?: return@flow
        // Waits 5 ms past the change: one 1000 ms ahead gives 1005; a change already past waits 1
        // ms.
        delay((changedAt - now + 5).coerceAtLeast(1))
        now = System.currentTimeMillis()
        emit(now)
    }
}
