/*
 * A Material dropdown menu whose items are drawn at the interface scale in effect.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Every parameter passes unchanged to the Material DropdownMenu. Only the content is wrapped, so
 * menu items follow the interface scale.
 */
@Composable
fun ScreenDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = MenuDefaults.shape,
    containerColor: Color = MenuDefaults.containerColor,
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        shape = shape,
        containerColor = containerColor,
        border = border,
    ) {
        // The items sit in a Column inside ScreenWindowContent, which supplies the scaled density
        // and configuration. Without a scale, the Column is drawn as is.
        ScreenWindowContent { Column(content = content) }
    }
}
