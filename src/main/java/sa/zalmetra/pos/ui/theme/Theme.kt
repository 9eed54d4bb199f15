/*
 * Turns a theme id string into a Material color scheme and wraps app content in the matching
 * theme. SmcoTheme enters an interface scale scope, then SmcoThemeContent resolves the style
 * (unknown ids fall back to SLATE), reads the cashier design and decides whether the theme is
 * dark. It then colors the system bars through a SideEffect and provides shape, design and style
 * composition locals. Finally it applies the completed scheme with matching shapes and typography,
 * drawing a status-bar-height strip over the content. posColorScheme, completePosColorScheme and
 * posHeaderBase are plain functions, so code outside composition can derive the same colors from
 * the same id.
 */
package sa.zalmetra.pos.ui.theme

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import sa.zalmetra.pos.ui.AppInterfaceScaleScope
import sa.zalmetra.shared.LocalScreenButtonShape
import sa.zalmetra.shared.LocalScreenDialogShape
import sa.zalmetra.shared.LocalScreenStyle
import sa.zalmetra.shared.ScreenStyle
import sa.zalmetra.shared.currencyTypography

/**
 * Each light palette sets only the roles below; every other role keeps the default value that
 * lightColorScheme supplies.
 */
private val EmeraldColors = lightColorScheme(
    primary = Color(0xFF087F5B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8F5E8),
    onPrimaryContainer = Color(0xFF053D2D),
    secondary = Color(0xFF3B5BDB),
    tertiary = Color(0xFFE8590C),
    background = Color(0xFFF7FAF8),
    surface = Color.White,
    surfaceVariant = Color(0xFFEDF2EF),
    outline = Color(0xFFB5C0BA),
    error = Color(0xFFC92A2A),
)

private val NavyColors = lightColorScheme(
    primary = Color(0xFF174A7E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E9F8),
    onPrimaryContainer = Color(0xFF082B4B),
    secondary = Color(0xFF007C91),
    tertiary = Color(0xFFD97706),
    background = Color(0xFFF4F7FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFE9EFF4),
    outline = Color(0xFF8796A5),
    error = Color(0xFFB42318),
)

private val SlateColors = lightColorScheme(
    primary = Color(0xFF37474F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE4E7),
    onPrimaryContainer = Color(0xFF172126),
    secondary = Color(0xFF00695C),
    tertiary = Color(0xFFC56A00),
    background = Color(0xFFF5F6F6),
    surface = Color.White,
    surfaceVariant = Color(0xFFE9ECEE),
    outline = Color(0xFF879095),
    error = Color(0xFFB3261E),
)

private val AmberColors = lightColorScheme(
    primary = Color(0xFF9A4D00),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE2C2),
    onPrimaryContainer = Color(0xFF4A2600),
    secondary = Color(0xFF356859),
    tertiary = Color(0xFF1D5D89),
    background = Color(0xFFFFF9F2),
    surface = Color.White,
    surfaceVariant = Color(0xFFF3ECE4),
    outline = Color(0xFF9C8D7E),
    error = Color(0xFFB3261E),
)

private val LavenderColors = lightColorScheme(
    primary = Color(0xFF65558F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9DFF7),
    onPrimaryContainer = Color(0xFF30264B),
    secondary = Color(0xFF477A72),
    tertiary = Color(0xFF9A6700),
    background = Color(0xFFFAF8FC),
    surface = Color.White,
    surfaceVariant = Color(0xFFF0ECF4),
    outline = Color(0xFF918A99),
    error = Color(0xFFB42318),
)

private val SageColors = lightColorScheme(
    primary = Color(0xFF52796F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE8E1),
    onPrimaryContainer = Color(0xFF203B34),
    secondary = Color(0xFF8A6D46),
    tertiary = Color(0xFF536878),
    background = Color(0xFFFBFAF5),
    surface = Color(0xFFFFFEF9),
    surfaceVariant = Color(0xFFF0EFE7),
    outline = Color(0xFF8D918B),
    error = Color(0xFFB42318),
)

private val MochaColors = lightColorScheme(
    primary = Color(0xFF6F4E37),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADBCB),
    onPrimaryContainer = Color(0xFF39281C),
    secondary = Color(0xFF897142),
    tertiary = Color(0xFF386A66),
    background = Color(0xFFFAF7F2),
    surface = Color(0xFFFFFDF9),
    surfaceVariant = Color(0xFFF1EAE1),
    outline = Color(0xFF978B80),
    error = Color(0xFFB42318),
)

/**
 * No on-colors are set here, so text and icon colors on these surfaces come from the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF63E6BE),
    primaryContainer = Color(0xFF075E45),
    secondary = Color(0xFF91A7FF),
    tertiary = Color(0xFFFFA94D),
    background = Color(0xFF101614),
    surface = Color(0xFF18201D),
    surfaceVariant = Color(0xFF25312D),
)

/**
 * An id that matches no entry resolves to SLATE, so a bad or stale stored id still yields a
 * palette. The four cashier styles build their scheme from the design read for the same id.
 */
fun posColorScheme(themeId: String): ColorScheme =
    when (val style = PosThemeStyle.entries.firstOrNull { it.id == themeId } ?: PosThemeStyle.SLATE) {
    PosThemeStyle.EMERALD -> EmeraldColors
    PosThemeStyle.NAVY -> NavyColors
    PosThemeStyle.SLATE -> SlateColors
    PosThemeStyle.AMBER -> AmberColors
    PosThemeStyle.LAVENDER -> LavenderColors
    PosThemeStyle.SAGE -> SageColors
    PosThemeStyle.MOCHA -> MochaColors
    PosThemeStyle.DARK -> DarkColors
    PosThemeStyle.PROFESSIONAL,
    PosThemeStyle.CAFE,
    PosThemeStyle.MODERN_DARK,
    PosThemeStyle.MINIMAL -> cashierColors(CashierDesign.read(style.id))
    PosThemeStyle.ANDROID15 -> ScreenStyle.neutralColors
}

@Composable
fun SmcoTheme(
    theme: String = PosThemeStyle.SLATE.id,
    content: @Composable () -> Unit,
) {
    AppInterfaceScaleScope { SmcoThemeContent(themeId = theme, content = content) }
}

@Composable
private fun SmcoThemeContent(
    themeId: String,
    content: @Composable () -> Unit,
) {
    val style = PosThemeStyle.entries.firstOrNull { it.id == themeId } ?: PosThemeStyle.SLATE
    val cashierDesign = CashierDesign.read(style.id)
    // The resolved style.id is tested for "system", not the raw themeId. An id that matches no
    // entry gets SLATE colors along with the light bar icons and shades that suit them.
    val darkTheme = style == PosThemeStyle.DARK || cashierDesign == CashierDesign.DARK ||
        (style.id == "system" && isSystemInDarkTheme())
    val colorScheme = posColorScheme(style.id)
    val statusBarColor = posHeaderBase(style.id)
    val view = LocalView.current
    // Window changes are skipped in edit mode, where casting the context to Activity cannot be
    // relied on.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors follow each theme
        // change without extra state.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = statusBarColor.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                statusBarColor.luminance() > 0.5f
            // Navigation bar icons follow darkTheme rather than the luminance of the background
            // color, unlike the status bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // The computed darkTheme is passed explicitly because the parameter's default ignores the
    // "system" case.
    val completedColors = completePosColorScheme(themeId = themeId, dark = darkTheme)
    // The shape locals are null for non-modern designs, leaving screen components with their own
    // default shapes.
    CompositionLocalProvider(
        LocalScreenButtonShape provides if (cashierDesign.modern) cashierShapes.small else null,
        LocalScreenDialogShape provides if (cashierDesign.modern) cashierShapes.extraLarge else null,
        LocalCashierDesign provides cashierDesign,
        LocalScreenStyle provides ScreenStyle.normalize(style.id),
    ) {
    MaterialTheme(
        colorScheme = completedColors,
        shapes = when {
            cashierDesign.modern -> cashierShapes
            style == PosThemeStyle.ANDROID15 -> ScreenStyle.shapes
            else -> MaterialTheme.shapes
        },
        typography = if (cashierDesign.modern) {
            cashierTypography()
        } else {
            currencyTypography()
        },
    ) {
        // The strip is declared after content, so it draws on top of it and covers anything laid
        // out under the status bar with the header color. Its height equals the status bar inset,
        // so it is zero where there is none.
        Box(Modifier.fillMaxSize()) {
            content()
            Box(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(statusBarColor),
            )
        }
    }
    }
}

/**
 * The default for dark does not consider the system setting, so callers that omit it get the light
 * outline and variant shades for "system".
 */
fun completePosColorScheme(
    themeId: String,
    dark: Boolean = themeId == PosThemeStyle.DARK.id ||
        CashierDesign.read(themeId) == CashierDesign.DARK,
): ColorScheme {
    val colors = posColorScheme(themeId)
    // ANDROID15 and modern cashier schemes are returned as they are, without the container and
    // outline overrides below.
    if (themeId == PosThemeStyle.ANDROID15.id || CashierDesign.read(themeId).modern) return colors
    // Roles the palettes leave at their defaults are mapped onto palette roles. For SLATE this
    // gives surfaceContainerLow 0xFFF5F6F6 (its background) and surfaceContainerHighest 0xFFDDE4E7
    // (its primaryContainer). outline is replaced by a fixed gray, so a palette's own outline is
    // not used after completion.
    return colors.copy(
        secondaryContainer = colors.primaryContainer,
        onSecondaryContainer = colors.onPrimaryContainer,
        onSurfaceVariant = Color(if (dark) 0xFFD7DEDA else 0xFF475158),
        surfaceTint = colors.primary,
        outline = Color(if (dark) 0xFF9BA9A2 else 0xFF69757B),
        surfaceContainerLowest = colors.surface,
        surfaceContainerLow = colors.background,
        surfaceContainer = colors.surfaceVariant,
        surfaceContainerHigh = colors.surfaceVariant,
        surfaceContainerHighest = colors.primaryContainer,
    )
}

/**
 * Gives the color used for both the window status bar and the drawn strip. It is surface for
 * ANDROID15 and modern designs, otherwise primary; NAVY, for example, gives 0xFF174A7E.
 */
fun posHeaderBase(themeId: String): Color {
    val colors = posColorScheme(themeId)
    return if (themeId == PosThemeStyle.ANDROID15.id || CashierDesign.read(themeId).modern) {
        colors.surface
    } else {
        colors.primary
    }
}
