/*
 * Keeps one app-wide language flag as Compose snapshot state, so composables that read english
 * recompose when it flips. initialize loads the flag from the "language" preferences, and toggle
 * flips it and writes it back there.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppLanguage {
    var english by mutableStateOf(false)
        private set

    fun initialize(context: Context) {
        english = context.getSharedPreferences("language", Context.MODE_PRIVATE)
            .getBoolean("english", false)
    }

    fun toggle(context: Context) {
        english = !english
        context.getSharedPreferences("language", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("english", english)
            .apply()
    }
}
