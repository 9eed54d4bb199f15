/*
 * Each new promotion list cancels the running clock and starts a fresh one.
 */
package sa.zalmetra.pos.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import sa.zalmetra.pos.data.PromotionEntity

private fun Flow<List<PromotionEntity>>.pricingFlow(): Flow<Long> = flatMapLatest(::pricingClock)
