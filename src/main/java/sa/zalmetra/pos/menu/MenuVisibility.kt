/*
 * Holds the menu's flags in Compose state, so readers recompose when they change, and persists the
 * user switches to the appearance preferences. initialize must run first to load enabled and
 * shortcuts from storage and paired from the stored devices. paired and licensed can be set
 * directly afterwards.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object MenuVisibility {
    private val enabledState = mutableStateOf(false)
    private val pairedState = mutableStateOf(false)
    private val licensedState = mutableStateOf(false)
    private val shortcutsState = mutableStateOf(true)
    var enabled: Boolean
        get() = enabledState.value
        private set(value) { enabledState.value = value }
    var paired: Boolean
        get() = pairedState.value
        set(value) { pairedState.value = value }
    var licensed: Boolean
        get() = licensedState.value
        set(value) { licensedState.value = value }
    private var shortcuts: Boolean
        get() = shortcutsState.value
        set(value) { shortcutsState.value = value }
    /**
     * active needs all three flags; visible also needs shortcuts, so switching shortcuts off
     * leaves active unchanged.
     */
    val active get() = enabled && paired && licensed
    val visible get() = active && shortcuts
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        val store = MenuStore(context)
        // The store is closed even if reading devices throws.
        paired = try { store.devices().isNotEmpty() } finally { store.close() }
        // With no saved choice, enabled follows paired: any stored device turns it on.
        enabled = prefs.getBoolean("menu_enabled", paired)
        shortcuts = prefs.getBoolean("menu_shortcuts", true)
    }
    fun enable(context: Context, value: Boolean) {
        enabled = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("menu_enabled", value).apply()
    }
    fun set(context: Context, value: Boolean) {
        shortcuts = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("menu_shortcuts", value).apply()
    }
    fun shortcutsShown() = shortcuts
}
