/*
 * Draws one filter chip that is highlighted when the shared filter state equals its value, with a
 * remembered tap action.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one inventory filter chip inside the filters lazy list.
@Composable
internal fun LazyItemScope.InventoryPaneFilterItem(
    items: List<Pair<String, String>>,
    filter: MutableState<String>,
    index: Int
) {
    // Pairs hold the value first and the label second.
    val (value, label) = items[index]
    val selected = filter.value
    SettingsChoiceChip(
        selected = selected == value,
        onClick = remember(value) {
            // Keyed on value, so the handler is rebuilt only when it changes.
            InventoryPaneFilterSelect(value, filter)
        },
        modifier = Modifier.height(56.dp)
    ) { InventoryPaneChipLabel(label) }
}

// Selects the chip's value as the inventory filter.
private class InventoryPaneFilterSelect(private val value: String, private val filter: MutableState<String>) : () -> Unit {
    override fun invoke() { filter.value = value }
}

@Composable
private fun InventoryPaneChipLabel(label: String) = Text(label)
