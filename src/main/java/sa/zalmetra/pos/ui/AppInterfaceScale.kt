/*
 * Holds the interface scale percent in Compose state, loading it from private shared preferences
 * and saving changes there, so readers of percent recompose after save.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object AppInterfaceScale {
    private const val PreferencesName = "app-interface"
    private const val PercentKey = "scale-percent"
    val Options = listOf(100, 90, 85, 80)
    var percent by mutableIntStateOf(100); private set

    fun initialize(context: Context) {
        val stored = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).getInt(PercentKey, 100)
        // A stored value outside Options, such as 95, falls back to 100.
        percent = stored.takeIf(Options::contains) ?: 100
    }

    fun save(context: Context, value: Int) {
        // Values outside Options throw before anything is written.
        require(value in Options)
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit().putInt(PercentKey, value).apply()
        percent = value
    }
}
