/*
 * Buttons, choice chips and the action row of the settings screens. The buttons take the theme's
 * button shape; an outlined button can be marked destructive, which draws it in the error colour.
 * A selected choice chip shows settingsCheckIcon.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.LocalScreenButtonShape

@Composable
fun SettingsPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable RowScope.() -> Unit,
) {
    Button(onClick, modifier, enabled, LocalScreenButtonShape.current ?: ButtonDefaults.shape, content = label)
}

@Composable
fun SettingsOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    label: @Composable RowScope.() -> Unit,
) {
    val error = MaterialTheme.colorScheme.error
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = LocalScreenButtonShape.current ?: ButtonDefaults.outlinedShape,
        colors = if (destructive) ButtonDefaults.outlinedButtonColors(contentColor = error) else ButtonDefaults.outlinedButtonColors(),
        border = if (destructive && enabled) BorderStroke(1.dp, error) else ButtonDefaults.outlinedButtonBorder(enabled),
        content = label,
    )
}

@Composable
fun SettingsTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable RowScope.() -> Unit,
) {
    FilledTonalButton(onClick, modifier, enabled, LocalScreenButtonShape.current ?: ButtonDefaults.filledTonalShape, content = label)
}

/** active is another name some screens use for selected. */
@Composable
fun SettingsChoiceChip(
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = selected,
    label: @Composable () -> Unit,
) {
    FilterChip(
        selected = active,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        leadingIcon = if (active) settingsCheckIcon else null,
    )
}

/** Lays the actions out in a row that wraps onto more lines when they do not fit. */
@Composable
fun SettingsActions(content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** An outlined card holding one item of a settings or report list. */
@Composable
fun SettingsActionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(modifier, content = content)
}
