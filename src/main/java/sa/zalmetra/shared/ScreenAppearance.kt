/*
 * Saves a Material 3 color scheme, a header color and a screen style name as a JSON object, and
 * reads them back. encode walks a fixed list of role names and stores each color as a packed ARGB
 * int under "colors", next to "version" 1, "header" and the style. decode reverses this by
 * rebuilding a light color scheme from the same role names. Any exception inside decode, such as a
 * missing key, a wrong type or a failed check, makes the whole result null. Both directions pass
 * the style through ScreenStyle.normalize, so only its two known names survive a round trip.
 */
package sa.zalmetra.shared

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

object ScreenAppearance {
    /**
     * Result of decode. The style falls back to ScreenStyle.DEFAULT when not given.
     */
    data class Decoded(val colors: ColorScheme, val header: Color, val style: String = ScreenStyle.DEFAULT)

    /**
     * These names are the JSON keys, and decode reads the same names, so a role added here must
     * also be read there. A linked map writes the keys in this order.
     */
    private fun roles(c: ColorScheme) = linkedMapOf(
        "primary" to c.primary,
        "onPrimary" to c.onPrimary,
        "primaryContainer" to c.primaryContainer,
        "onPrimaryContainer" to c.onPrimaryContainer,
        "inversePrimary" to c.inversePrimary,
        "secondary" to c.secondary,
        "onSecondary" to c.onSecondary,
        "secondaryContainer" to c.secondaryContainer,
        "onSecondaryContainer" to c.onSecondaryContainer,
        "tertiary" to c.tertiary,
        "onTertiary" to c.onTertiary,
        "tertiaryContainer" to c.tertiaryContainer,
        "onTertiaryContainer" to c.onTertiaryContainer,
        "background" to c.background,
        "onBackground" to c.onBackground,
        "surface" to c.surface,
        "onSurface" to c.onSurface,
        "surfaceVariant" to c.surfaceVariant,
        "onSurfaceVariant" to c.onSurfaceVariant,
        "surfaceTint" to c.surfaceTint,
        "inverseSurface" to c.inverseSurface,
        "inverseOnSurface" to c.inverseOnSurface,
        "error" to c.error,
        "onError" to c.onError,
        "errorContainer" to c.errorContainer,
        "onErrorContainer" to c.onErrorContainer,
        "outline" to c.outline,
        "outlineVariant" to c.outlineVariant,
        "scrim" to c.scrim,
        "surfaceBright" to c.surfaceBright,
        "surfaceDim" to c.surfaceDim,
        "surfaceContainer" to c.surfaceContainer,
        "surfaceContainerLow" to c.surfaceContainerLow,
        "surfaceContainerLowest" to c.surfaceContainerLowest,
        "surfaceContainerHigh" to c.surfaceContainerHigh,
        "surfaceContainerHighest" to c.surfaceContainerHighest,
    )

    /**
     * toArgb packs each color into a signed 32-bit int, so opaque colors are stored as negative
     * numbers; for example, opaque white becomes -1.
     */
    fun encode(c: ColorScheme, header: Color, style: String = ScreenStyle.DEFAULT): JSONObject =
        JSONObject().put("version", 1).put("header", header.toArgb())
            .put("style", ScreenStyle.normalize(style))
            .put("colors", JSONObject().also { o -> roles(c).forEach { (k, v) -> o.put(k, v.toArgb()) } })

    // Returns null for an unknown version or any missing or out-of-range value.
    fun decode(row: JSONObject): Decoded? = runCatching {
        // A missing or non-numeric "version" throws here too, which also ends in null.
        require(row.getInt("version") == 1)
        val o = row.getJSONObject("colors")
        // Reading a Long and checking that it fits in Int rejects numbers wider than 32 bits
        // instead of narrowing them. toInt then keeps the ARGB bits, so -1 comes back as opaque
        // white.
        fun color(k: String) = Color(o.getLong(k).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt())
        // Every role that encode writes is passed here, so none falls back to lightColorScheme
        // defaults.
        val colors = lightColorScheme(
            primary = color("primary"), onPrimary = color("onPrimary"),
            primaryContainer = color("primaryContainer"), onPrimaryContainer = color("onPrimaryContainer"),
            inversePrimary = color("inversePrimary"), secondary = color("secondary"),
            onSecondary = color("onSecondary"), secondaryContainer = color("secondaryContainer"),
            onSecondaryContainer = color("onSecondaryContainer"), tertiary = color("tertiary"),
            onTertiary = color("onTertiary"), tertiaryContainer = color("tertiaryContainer"),
            onTertiaryContainer = color("onTertiaryContainer"), background = color("background"),
            onBackground = color("onBackground"), surface = color("surface"),
            onSurface = color("onSurface"), surfaceVariant = color("surfaceVariant"),
            onSurfaceVariant = color("onSurfaceVariant"), surfaceTint = color("surfaceTint"),
            inverseSurface = color("inverseSurface"), inverseOnSurface = color("inverseOnSurface"),
            error = color("error"), onError = color("onError"), errorContainer = color("errorContainer"),
            onErrorContainer = color("onErrorContainer"), outline = color("outline"),
            outlineVariant = color("outlineVariant"), scrim = color("scrim"),
            surfaceBright = color("surfaceBright"), surfaceContainer = color("surfaceContainer"),
            surfaceContainerHigh = color("surfaceContainerHigh"),
            surfaceContainerHighest = color("surfaceContainerHighest"),
            surfaceContainerLow = color("surfaceContainerLow"),
            surfaceContainerLowest = color("surfaceContainerLowest"), surfaceDim = color("surfaceDim"),
        )
        // The header gets the same range check as the scheme colors. A missing or unrecognised
        // style is not an error, because normalize turns it into DEFAULT.
        Decoded(colors, Color(row.getLong("header").also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()),
            ScreenStyle.normalize(row.optString("style")))
    }.getOrNull()
}
