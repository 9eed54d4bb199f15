/*
 * Keeps the cashier screen from sleeping based on a boolean in the "appearance" shared
 * preferences, and offers a switch to change it. The switch writes the value, and
 * CashierScreenAwake listens for that key, copies it into Compose state and applies it to the host
 * view's keepScreenOn flag. The two composables share only the preference file and key.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import sa.zalmetra.shared.tr

@Composable
fun CashierScreenAwake() {
    val context = LocalContext.current
    val view = LocalView.current
    val preferences = remember(context) {
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    }
    // Defaults to false when the key has never been written.
    val keepScreenOn = remember(preferences) {
        mutableStateOf(preferences.getBoolean("cashier_keep_screen_on", false))
    }

    // Keep the local state in sync when the setting is changed elsewhere.
    DisposableEffect(preferences) {
        // The key check is needed because the listener fires for every change in the "appearance"
        // file.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "cashier_keep_screen_on") {
                keepScreenOn.value =
                    preferences.getBoolean("cashier_keep_screen_on", false)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering stops the listener from updating state after this composable leaves
        // composition.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Apply the flag to the view and restore the previous value on dispose.
    DisposableEffect(view, keepScreenOn.value) {
        val previous = view.keepScreenOn
        view.keepScreenOn = keepScreenOn.value
        // Restoring the saved value instead of false keeps a flag that other code set before this
        // screen.
        onDispose { view.keepScreenOn = previous }
    }
}

@Composable
fun CashierScreenAwakeSettings(context: Context) {
    val preferences = remember(context) {
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    }
    val keepScreenOn = remember(preferences) {
        mutableStateOf(preferences.getBoolean("cashier_keep_screen_on", false))
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("\u0625\u0628\u0642\u0627\u0621 \u0634\u0627\u0634\u0629 \u0627\u0644\u0643\u0627\u0634\u064a\u0631 \u0645\u0636\u0627\u0621\u0629"), modifier = Modifier.weight(1f))
        Switch(
            checked = keepScreenOn.value,
            onCheckedChange = {
                keepScreenOn.value = it
                preferences.edit()
                    .putBoolean("cashier_keep_screen_on", it)
                    .apply()
            },
            modifier = Modifier.testTag("cashier-keep-screen-on"),
        )
    }
}
