/*
 * Draws a purpose chip at a lazy-list index, labeled with the raw purpose string. A tap stores
 * that string in the shared state, and the chip shows as selected whenever the state equals it, so
 * only matching chips light up.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sa.zalmetra.shared.SelectionChip

internal class VoucherPurposeChipItem(
    private val items: List<String>,
    private val purposeDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val purpose = items[index]
        val selected = purposeDelegate.value == purpose
        // Remembered per purpose, so the same lambda survives recomposition until the string
        // changes.
        val onClick = remember(purpose) { { purposeDelegate.value = purpose } }
        SelectionChip(
            selected = selected,
            onClick = onClick,
            label = { Text(purpose) },
        )
    }
}
