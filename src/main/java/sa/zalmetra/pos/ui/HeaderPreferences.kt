/*
 * Holds the point-of-sale header and cashier settings as Compose state, so composables that read
 * them redraw when they change. Every value is mirrored into the "appearance" SharedPreferences.
 * initialize must run first to load the saved values, or readers see only the built-in defaults.
 * Each setter updates the in-memory state first and then queues the disk write with apply.
 * background() combines the chosen colour key with the current theme to produce the header paint.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import sa.zalmetra.pos.ui.theme.LocalCashierDesign
import sa.zalmetra.shared.LocalScreenStyle

object HeaderPreferences {
    val keys = listOf("sale","shift","add","search","display","orders","clear")
    /**
     * The map stays empty until initialize or set fills it, and shown treats an absent entry as
     * visible.
     */
    private val visibility = mutableStateMapOf<String, Boolean>()

    // Credit-sale feature flag, on by default.
    var creditSalesEnabled: Boolean by mutableStateOf(true)
        private set
    fun setCreditSales(context: Context, enabled: Boolean) {
        creditSalesEnabled = enabled
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("credit_sales_enabled", enabled).apply()
    }

    // Out-of-stock guard (default OFF).
    var blockOutOfStock: Boolean by mutableStateOf(false)
        private set
    fun setBlockOutOfStock(context: Context, enabled: Boolean) {
        blockOutOfStock = enabled
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("block_out_of_stock", enabled).apply()
    }
    var colorKey: String by mutableStateOf("THEME"); private set
    fun setColor(context: Context, key: String) {
        colorKey = key
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putString("header_color", key).apply()
    }

    /**
     * The fallbacks here match the property initializers, so a missing preference behaves the same
     * as a first run. A stored null colour becomes "THEME".
     */
    fun initialize(context: Context) {
        val p = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        creditSalesEnabled = p.getBoolean("credit_sales_enabled", true)
        blockOutOfStock = p.getBoolean("block_out_of_stock", false)
        colorKey = p.getString("header_color", "THEME") ?: "THEME"
        // Only the names listed in keys are reloaded from storage. Each one defaults to shown.
        keys.forEach { visibility[it] = p.getBoolean("header_$it", true) }
    }
    /**
     * Returns false only for an explicitly stored false, so unknown keys count as shown.
     */
    fun shown(key: String) = visibility[key] != false
    /**
     * Accepts any key and stores it as "header_<key>". However, initialize restores only the names
     * in keys.
     */
    fun set(context: Context, key: String, value: Boolean) {
        visibility[key] = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("header_$key", value).apply()
    }

    val colorOptions = listOf("THEME", "CHARCOAL", "WHITE", "NAVY", "EMERALD", "MOCHA")

    /**
     * Any key outside the five listed colours, including "THEME", falls through to themeColor.
     */
    fun backgroundFor(themeColor: Color, key: String): Color = when (key) {
        "CHARCOAL" -> Color(0xFF37474F)
        "WHITE" -> Color.White
        "NAVY" -> Color(0xFF174A7E)
        "EMERALD" -> Color(0xFF087F5B)
        "MOCHA" -> Color(0xFF6F4E37)
        else -> themeColor
    }

    // Header paint. Uses primary in other themes; the surface color in
    // the modern theme.
    @Composable
    @ReadOnlyComposable
    fun background(): Color {
        // Modern styling applies if either the screen style is "android15" or the cashier design
        // flag is set.
        val modern = LocalScreenStyle.current == "android15" ||
            LocalCashierDesign.current.modern
        val themeColor = if (modern) MaterialTheme.colorScheme.surface
            else MaterialTheme.colorScheme.primary
        return backgroundFor(themeColor, colorKey)
    }
}
