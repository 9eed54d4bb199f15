/*
 * Scales Compose content by the stored percent. AppInterfaceScaleScope swaps in a smaller density
 * and a matching configuration, so everything sized in dp draws smaller. It also marks the subtree
 * so that nested scopes don't scale a second time. InterfaceBoxWithConstraints captures the
 * density in effect where it is called and uses it to report box constraints in dp.
 */
package sa.zalmetra.pos.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt
import sa.zalmetra.shared.LocalScreenWindowScale
import sa.zalmetra.shared.ScreenWindowScale

/**
 * False means no enclosing scope has scaled yet; the provider below sets it to true for its whole
 * subtree.
 */
private val LocalInterfaceScaleApplied = staticCompositionLocalOf { false }

// Applies the stored interface scale once; nested scopes render their content unchanged.
@Composable
fun AppInterfaceScaleScope(content: @Composable () -> Unit) {
    if (LocalInterfaceScaleApplied.current) {
        content()
    } else {
        val percent = AppInterfaceScale.percent
        val parentDensity = LocalDensity.current
        val parentConfiguration = LocalConfiguration.current
        // At 80 percent the factor is 0.8, so a density of 2.0 becomes 1.6 px per dp.
        val scaleFactor = percent / 100f
        val scaledDensity = remember(parentDensity, percent) {
            // fontScale is kept as it is, so text shrinks only through the lower density.
            Density(parentDensity.density * scaleFactor, parentDensity.fontScale)
        }
        val scaledConfiguration = remember(parentConfiguration, percent) {
            Configuration(parentConfiguration).apply {
                // Dividing keeps the pixel size the same: a 1000 dp wide screen at 0.8 reports
                // 1250 dp, so layouts sized from the configuration still fill the same pixels.
                screenWidthDp = (parentConfiguration.screenWidthDp / scaleFactor).roundToInt()
                screenHeightDp = (parentConfiguration.screenHeightDp / scaleFactor).roundToInt()
                smallestScreenWidthDp = (parentConfiguration.smallestScreenWidthDp / scaleFactor).roundToInt()
                // densityDpi follows density, for example 320 becomes 256 at 80 percent.
                densityDpi = (parentConfiguration.densityDpi * scaleFactor).roundToInt()
            }
        }
        CompositionLocalProvider(
            LocalInterfaceScaleApplied provides true,
            LocalDensity provides scaledDensity,
            LocalConfiguration provides scaledConfiguration,
            LocalScreenWindowScale provides percent.takeIf { it != 100 }?.let {
                ScreenWindowScale(scaledDensity, scaledConfiguration)
            }
        ) {
            content()
        }
    }
}

@Composable
fun InterfaceBoxWithConstraints(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    propagateMinConstraints: Boolean = false,
    content: @Composable BoxWithConstraintsScope.() -> Unit
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier, contentAlignment, propagateMinConstraints) {
        // The wrapper is rebuilt only when the box scope or the captured density changes.
        val provider = remember(this, density) { InterfaceBoxScope(this, density) }
        content(provider)
    }
}
