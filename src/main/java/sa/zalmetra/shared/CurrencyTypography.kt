/*
 * The Material type scale set in the riyal currency font (CurrencyFont), whose glyphs include the
 * riyal sign that Money.format writes. Before CurrencyFont is initialized the default scale is
 * returned.
 */
package sa.zalmetra.shared

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

fun currencyTypography(): Typography =
    CurrencyFont.typeface?.let { typographyIn(FontFamily(it)) } ?: Typography()

/** The default Material type scale with every style set in family. */
fun typographyIn(family: FontFamily): Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.copy(fontFamily = family),
        displayMedium = displayMedium.copy(fontFamily = family),
        displaySmall = displaySmall.copy(fontFamily = family),
        headlineLarge = headlineLarge.copy(fontFamily = family),
        headlineMedium = headlineMedium.copy(fontFamily = family),
        headlineSmall = headlineSmall.copy(fontFamily = family),
        titleLarge = titleLarge.copy(fontFamily = family),
        titleMedium = titleMedium.copy(fontFamily = family),
        titleSmall = titleSmall.copy(fontFamily = family),
        bodyLarge = bodyLarge.copy(fontFamily = family),
        bodyMedium = bodyMedium.copy(fontFamily = family),
        bodySmall = bodySmall.copy(fontFamily = family),
        labelLarge = labelLarge.copy(fontFamily = family),
        labelMedium = labelMedium.copy(fontFamily = family),
        labelSmall = labelSmall.copy(fontFamily = family),
    )
}
