/*
 * Holds fixed composable lambdas that each draw one Text whose string is first passed through tr.
 * Because they are stored once in an object, every caller shares the same lambda instance.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.tr

/**
 * Has no state beyond these vals, which are created once when the object is first used.
 */
internal object ComposableSingletonsLicenseNoticesKt {

    val electronicInvoiceWarnings: @Composable() (() -> Unit) = {
        Text(tr("\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0644\u0641\u0648\u062a\u0631\u0629 \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a\u0629"))
    }

    /**
     * Unlike the other entries, this one adds 16dp horizontal and 8dp vertical padding and takes
     * its text color from the theme's onErrorContainer role.
     */
    val deviceDateWarning: @Composable() (() -> Unit) = {
        Text(
            tr("\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u062c\u0647\u0627\u0632 \u0623\u0642\u062f\u0645 \u0645\u0646 \u0622\u062e\u0631 \u062a\u0627\u0631\u064a\u062e \u0645\u0633\u062c\u0644\u061b \u0635\u062d\u0651\u062d \u0627\u0644\u062a\u0627\u0631\u064a\u062e \u0648\u0627\u0644\u0648\u0642\u062a. \u0644\u0627 \u064a\u0637\u064a\u0644 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u062a\u0627\u0631\u064a\u062e \u0645\u062f\u0629 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643."),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }

    val subscriptionEndingSoon: @Composable() (() -> Unit) = {
        Text(tr("\u0642\u0631\u0628 \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643"))
    }

    /**
     * The RowScope receiver lets this be passed where a row content lambda is expected, such as a
     * Material3 Button's content slot.
     */
    val closeLabel: @Composable() (RowScope.() -> Unit) = {
        Text(tr("\u0625\u063a\u0644\u0627\u0642"))
    }

    val gracePeriodLabel: @Composable() (() -> Unit) = {
        Text(tr("\u0645\u0647\u0644\u0629 \u0627\u0644\u0633\u0645\u0627\u062d"))
    }

    /**
     * Holds the same string as closeLabel but is a separate lambda instance.
     */
    val closeLabelSecond: @Composable() (RowScope.() -> Unit) = {
        Text(tr("\u0625\u063a\u0644\u0627\u0642"))
    }

    val doneButtonLabel: @Composable() (RowScope.() -> Unit) = {
        Text(tr("\u062a\u0645"))
    }
}
