/*
 * Renders one row of a settings grid. It takes the row at index from pre-chunked product rows and
 * turns each product into an equal-width tonal button that passes the section and both editing
 * flags on click.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.ui.SettingsTonalButton

@Composable
fun LazyItemScope.MenuSettingsItemRow(
    items: List<List<ProductEntity>>,
    entry: MenuSettingsSection,
    editingOrders: MutableState<Boolean>,
    editing: MutableState<ProductEntity?>,
    index: Int,
) {
    // index must be within items; an empty row draws no buttons and no spacer.
    val row = items[index]
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { item ->
            SettingsTonalButton(
                onClick = EditProductAction(entry, item, editingOrders, editing),
                modifier = Modifier.weight(1f),
            ) {
                ProductLabel(item)
            }
        }
        // Keep a lone button at half width.
        if (row.size == 1) {
            Spacer(Modifier.weight(1f))
        }
    }
}
