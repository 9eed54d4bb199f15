/*
 * Holds the fixed look shared by screens: the two style names that ScreenAppearance stores, a
 * normalizer for them, rounded corner shapes, a gray button gradient and a neutral light color
 * scheme. All values are built once, when the object is first used.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ScreenStyle {
    const val DEFAULT = "default"
    const val ANDROID15 = "android15"

    /**
     * The match is exact and case-sensitive. Any other string, including "Android15", becomes
     * DEFAULT, so stored data only ever holds these two names.
     */
    fun normalize(value: String) = if (value == ANDROID15) ANDROID15 else DEFAULT

    /**
     * Corner radii grow with component size, from 8 dp up to 28 dp.
     */
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )

    /**
     * The gradient runs from the lighter gray at the top to the darker gray at the bottom.
     */
    val buttonGradient = Brush.verticalGradient(listOf(Color(0xFF68717E), Color(0xFF48515D)))

    /**
     * Roles not named here, such as errorContainer, onErrorContainer and scrim, keep the
     * lightColorScheme defaults.
     */
    val neutralColors: ColorScheme = lightColorScheme(
        primary = Color(0xFF4B535F), onPrimary = Color.White, primaryContainer = Color(0xFFE6E9ED),
        onPrimaryContainer = Color(0xFF252B34), inversePrimary = Color(0xFFC2CAD5),
        secondary = Color(0xFF68717E), onSecondary = Color.White, secondaryContainer = Color(0xFFEBEDF0),
        onSecondaryContainer = Color(0xFF303741), tertiary = Color(0xFF616975), onTertiary = Color.White,
        tertiaryContainer = Color(0xFFEDF0F3), onTertiaryContainer = Color(0xFF303741),
        background = Color(0xFFF6F7F9), onBackground = Color(0xFF20252C), surface = Color.White,
        onSurface = Color(0xFF20252C), surfaceVariant = Color(0xFFF0F2F5), onSurfaceVariant = Color(0xFF646C77),
        surfaceTint = Color(0xFF4B535F), inverseSurface = Color(0xFF303741), inverseOnSurface = Color(0xFFF4F5F7),
        error = Color(0xFFB3261E), onError = Color.White,
        outline = Color(0xFF69757B), outlineVariant = Color(0xFFE1E4E9),
        surfaceBright = Color.White, surfaceDim = Color(0xFFDADFE5),
        surfaceContainer = Color(0xFFF4F5F7), surfaceContainerHigh = Color(0xFFEEF0F3),
        surfaceContainerHighest = Color(0xFFE8EBEF), surfaceContainerLow = Color(0xFFFAFAFB),
        surfaceContainerLowest = Color.White,
    )
}
