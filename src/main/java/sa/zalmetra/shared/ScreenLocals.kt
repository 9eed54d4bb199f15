/*
 * Composition locals that the app theme fills for the shared screen components: the screen style
 * name, the button and dialog shapes of the modern designs (null keeps the Material defaults), and
 * the interface scale in effect. Dialogs and menus open their own windows, which start again from
 * the device density, so the kit re-applies the scale inside them through ScreenWindowContent.
 */
package sa.zalmetra.shared

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

val LocalScreenStyle = staticCompositionLocalOf { ScreenStyle.DEFAULT }
val LocalScreenButtonShape = staticCompositionLocalOf<Shape?> { null }
val LocalScreenDialogShape = staticCompositionLocalOf<Shape?> { null }

/** The scaled density and configuration of a scaled interface. */
class ScreenWindowScale(val density: Density, val configuration: Configuration)

/** Null while the interface is drawn at its normal size. */
val LocalScreenWindowScale = staticCompositionLocalOf<ScreenWindowScale?> { null }

@Composable
internal fun ScreenWindowContent(content: @Composable () -> Unit) {
    val scale = LocalScreenWindowScale.current ?: return content()
    CompositionLocalProvider(
        LocalDensity provides scale.density,
        LocalConfiguration provides scale.configuration,
        content = content,
    )
}
