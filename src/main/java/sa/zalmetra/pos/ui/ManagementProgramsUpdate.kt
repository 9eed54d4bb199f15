/*
 * Replaces the promotions and loyalty entries of a management state with freshly given lists,
 * leaving every other field exactly as it was.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.LoyaltyEntryEntity
import sa.zalmetra.pos.data.PromotionEntity

private class ManagementProgramsUpdate : suspend (ManagementUiState, List<PromotionEntity>, List<LoyaltyEntryEntity>) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        promotions: List<PromotionEntity>,
        loyaltyEntries: List<LoyaltyEntryEntity>
    ): ManagementUiState = state.copy(promotions = promotions, loyaltyEntries = loyaltyEntries)
}
