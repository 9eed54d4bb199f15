/*
 * A filter chip for picking one value among several. A null border keeps the chip's default one.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A thin pass-through to FilterChip: every parameter goes over as given, except that a null border
 * is replaced.
 */
@Composable
fun SelectionChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(),
    border: BorderStroke? = null,
) {
    // A null border becomes filterChipBorder(enabled, selected), so the default border still
    // follows the chip's enabled and selected state.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        leadingIcon = leadingIcon,
        colors = colors,
        border = border ?: FilterChipDefaults.filterChipBorder(enabled, selected),
    )
}
