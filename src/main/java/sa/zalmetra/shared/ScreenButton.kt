/*
 * The main filled button of the screens. It takes the theme's button shape, and under the
 * android15 screen style an enabled button is painted with ScreenStyle.buttonGradient.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ScreenButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = LocalScreenButtonShape.current ?: ButtonDefaults.shape
    val gradient = enabled && LocalScreenStyle.current == ScreenStyle.ANDROID15
    Button(
        onClick = onClick,
        modifier = if (gradient) modifier.background(ScreenStyle.buttonGradient, shape) else modifier,
        enabled = enabled,
        shape = shape,
        colors = if (gradient) {
            ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White)
        } else {
            ButtonDefaults.buttonColors()
        },
        contentPadding = contentPadding,
        content = content,
    )
}
