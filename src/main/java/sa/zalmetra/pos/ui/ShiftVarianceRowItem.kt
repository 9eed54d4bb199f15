/*
 * Draws the row at an index as a full-width outlined card that shows that row's content. Clicking
 * the card runs a handler built from the row and the shared selected-row state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import sa.zalmetra.pos.data.ShiftVarianceRow

// Item content of the variance row list; the card click is remembered per row.
private class ShiftVarianceRowItem(
    private val rows: List<ShiftVarianceRow>,
    private val selectedDelegate: MutableState<ShiftVarianceRow?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = rows[index]
        // The handler is keyed on the row itself, so when the row at this index changes, the card
        // gets a new handler instead of keeping one that still holds the old row.
        val rowClick = remember(row) { ShiftVarianceRowClick(row, selectedDelegate) }
        OutlinedCard(modifier = Modifier.fillMaxWidth(), onClick = rowClick) {
            ShiftVarianceRowContent(row = row)
        }
    }
}
