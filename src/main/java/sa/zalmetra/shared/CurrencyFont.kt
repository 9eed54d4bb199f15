/*
 * Holds one process-wide typeface that stays null until initialize is called with a context.
 */
package sa.zalmetra.shared

import android.content.Context
import android.graphics.Typeface

// Loads the bundled riyal font once and keeps it for later use.
object CurrencyFont {
    var typeface: Typeface? = null
        private set

    fun initialize(context: Context) {
        // Later calls keep the first typeface and ignore their context.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.assets, "smco-riyal.ttf")
        }
    }
}
