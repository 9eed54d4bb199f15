/*
 * Draws the chip at a lazy-list index for a type string, showing its mapped label or the raw
 * string if none. The chip is selected when the shared state equals that string, and a tap stores
 * it there.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sa.zalmetra.shared.SelectionChip

internal class VoucherTypeChipItem(
    private val items: List<String>,
    private val typeDelegate: MutableState<String>,
    private val labels: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val type = items[index]
        val selected = typeDelegate.value == type
        // Keyed on type, so the click lambda is reused across recompositions and rebuilt only when
        // the index holds a different string.
        val onClick = remember(type) { { typeDelegate.value = type } }
        SelectionChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text(labels[type] ?: type)
            },
        )
    }
}
