/*
 * Renders one row of a lazy category list by position, turning the stored category list, selection
 * state and shared chip styling into a single selection chip.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.localizedName

/**
 * Renders one category chip of the picker's lazy list.
 *
 * Only the selected chip gets [outline] as its border; every other chip passes `null` so
 * [SelectionChip] falls back to its own default border.
 */
class CategoryPickerItem(
    private val items: List<CategoryEntity>,
    private val hasSelection: Boolean,
    private val selected: String?,
    private val outline: BorderStroke,
    private val select: (CategoryEntity) -> Unit,
    private val enabled: Boolean,
    private val colors: SelectableChipColors,
) {
    /**
     * The index must be a valid position in items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // hasSelection gates the match, so with it false no chip is shown selected even when
        // selected equals this category's id.
        val isSelected = hasSelection && selected == cat.id
        // The click lambda is remembered per select and category, so recomposition reuses it until
        // either changes; the leading icon shows the name's first character.
        SelectionChip(
            selected = isSelected,
            onClick = remember(select, cat) { { select(cat) } },
            label = { Text(localizedName(cat.nameAr, cat.nameEn)) },
            enabled = enabled,
            leadingIcon = { Text(localizedName(cat.nameAr, cat.nameEn).take(1)) },
            colors = colors,
            // Outline only the selected chip; null keeps the chip's default border.
            border = if (isSelected) outline else null,
        )
    }
}
