/*
 * Provides the cashier design for the whole composition, a fixed set of shapes, and the colour
 * scheme for each design. cashierColors chooses a handful of palette colours with when branches
 * that single out CAFE and DARK and let the other designs share defaults. It then copies those
 * colours over a stock Material light or dark scheme. LocalCashierDesign gives LEGACY unless a
 * provider higher in the tree supplies another design.
 */
@file:JvmName("CashierDesignKt")

package sa.zalmetra.pos.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Cashier design in effect; defaults to [CashierDesign.LEGACY]. */
val LocalCashierDesign = staticCompositionLocalOf { CashierDesign.LEGACY }

/**
 * Corner radii rise in 4 dp steps, from extraSmall at 6 dp up to extraLarge at 22 dp.
 */
val cashierShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(22.dp)
)

/**
 * Fixed, hand-picked palette per design, applied on top of the default light
 * (or, for [CashierDesign.DARK], dark) Material colour scheme.
 */
fun cashierColors(design: CashierDesign): ColorScheme {
    // Only DARK takes the dark Material base and the dark onAccent, error and onError values.
    // Every other design, LEGACY included, is built as light.
    val dark = design == CashierDesign.DARK
    // accent: the design's signature color
    val accent = Color(
        when (design) {
            // The CAFE and DARK accents equal the preview colours of PosThemeStyle.CAFE and
            // MODERN_DARK.
            CashierDesign.CAFE         -> 0xFF56674B
            CashierDesign.DARK         -> 0xFF43B7AE
            else                       -> 0xFF2563C9
        }
    )
    // page background
    val bg = Color(
        when (design) {
            // MINIMAL differs from the shared defaults only here, in the page background. Every
            // other colour it receives is the default one.
            CashierDesign.CAFE         -> 0xFFFAF7EF
            CashierDesign.DARK         -> 0xFF171F29
            CashierDesign.MINIMAL      -> 0xFFF7F9FB
            else                       -> 0xFFF3F6FB
        }
    )
    // card surface
    val surface = when (design) {
        CashierDesign.CAFE         -> Color(0xFFFFFCF5)
        CashierDesign.DARK         -> Color(0xFF222D3A)
        else                       -> Color.White
    }
    // readable ink
    val onSurface = Color(
        when (design) {
            CashierDesign.CAFE         -> 0xFF263122
            CashierDesign.DARK         -> 0xFFF1F5F9
            else                       -> 0xFF142A46
        }
    )
    // Besides muted text, this value becomes the Material outline role below. The outline value
    // instead fills outlineVariant.
    val onSurfaceVariant = Color(
        when (design) {
            CashierDesign.CAFE         -> 0xFF686C5C
            CashierDesign.DARK         -> 0xFFB9C8D6
            else                       -> 0xFF5D6C7E
        }
    )
    // This lighter border shade is passed on only as outlineVariant.
    val outline = Color(
        when (design) {
            CashierDesign.CAFE         -> 0xFFE1DDCF
            CashierDesign.DARK         -> 0xFF3A4C5E
            else                       -> 0xFFDCE3EC
        }
    )
    // accentSoft fills primaryContainer, tertiaryContainer and surfaceContainerLow, so tinted
    // containers and the low surface share one shade.
    val accentSoft = Color(
        when (design) {
            CashierDesign.CAFE         -> 0xFFE5EADD
            CashierDesign.DARK         -> 0xFF263E43
            else                       -> 0xFFE5EEFC
        }
    )
    // surfaceVariant also serves as secondaryContainer and as both the high and highest surface
    // containers.
    val surfaceVariant = Color(
        when (design) {
            CashierDesign.CAFE         -> 0xFFF3F0E5
            CashierDesign.DARK         -> 0xFF293747
            else                       -> 0xFFF0F4F9
        }
    )
    // Content drawn on the accent is white except under DARK, which uses a dark ink instead.
    val onAccent = if (dark) Color(0xFF092927) else Color.White

    // Starting from the stock scheme keeps every role not listed in copy at its default light or
    // dark value, for example onTertiary and the inverse colours.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // surfaceBright and surfaceDim both equal the card surface. surfaceContainer and
    // surfaceContainerLowest both equal the page background, so these containers do not step in
    // tone.
    return base.copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = onSurface,
        secondary = if (design == CashierDesign.CAFE) Color(0xFF947347) else accent,
        onSecondary = onAccent,
        secondaryContainer = surfaceVariant,
        onSecondaryContainer = onSurface,
        tertiary = accent,
        tertiaryContainer = accentSoft,
        onTertiaryContainer = onSurface,
        background = bg,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = accent,
        error = Color(if (dark) 0xFFFFB4AB else 0xFFBA3034),
        onError = if (dark) Color(0xFF570E13) else Color.White,
        outline = onSurfaceVariant,
        outlineVariant = outline,
        surfaceBright = surface,
        surfaceDim = surface,
        surfaceContainer = bg,
        surfaceContainerHigh = surfaceVariant,
        surfaceContainerHighest = surfaceVariant,
        surfaceContainerLow = accentSoft,
        surfaceContainerLowest = bg
    )
}
