/*
 * Draws the settlement at an index as a full-width outlined card. The card's content also receives
 * the shared management UI state. Unlike the variance row card, this card has no click handler.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import sa.zalmetra.pos.data.ShiftVarianceSettlement

// Item content of the settlement list.
private class ShiftVarianceSettlementItem(
    private val rows: List<ShiftVarianceSettlement>,
    private val state: ManagementUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            ShiftVarianceSettlementContent(row = rows[index], state = state)
        }
    }
}
