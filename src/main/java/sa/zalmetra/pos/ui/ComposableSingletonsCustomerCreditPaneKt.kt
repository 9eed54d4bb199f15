/*
 * Holds fixed composable lambdas, each drawing one Text whose content is a constant escaped string
 * passed through tr. As object properties, each lambda is built once, and every use shares that
 * same instance. The receiver type decides where each one fits: LazyItemScope for lazy list items,
 * RowScope for content built inside a Row, and no receiver for plain composable slots. None of
 * them capture state, so their output depends only on tr and the current theme.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Shared, state-free text slots used by the customer credit pane.
object `ComposableSingletons$CustomerCreditPaneKt` {
    /**
     * This is the only slot here that sets a style. It reads titleMedium from the current
     * MaterialTheme at composition, so it follows theme changes.
     */
    internal val `lambda$1421118159`: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr("\u0623\u0631\u0635\u062f\u0629 \u0627\u0644\u0639\u0645\u0644\u0627\u0621 \u2022 \u0645\u0633\u062a\u062d\u0642\u0627\u062a \u0648\u0644\u064a\u0633\u062a \u0646\u0642\u062f\u064b\u0627"),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Having no receiver, it can be passed to any parameter typed as a plain composable lambda.
     */
    internal val `lambda$1663868733`: @Composable () -> Unit = {
        Text(tr("\u0628\u062d\u062b \u0628\u0627\u0644\u0639\u0645\u064a\u0644 \u0623\u0648 \u0627\u0644\u062c\u0648\u0627\u0644 \u0623\u0648 \u0631\u0642\u0645 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629"))
    }

    internal val `lambda$-1333779673`: @Composable () -> Unit = {
        Text(tr("\u0627\u0644\u0645\u0633\u062a\u062d\u0642\u0627\u062a"))
    }

    internal val `lambda$1706938000`: @Composable () -> Unit = {
        Text(tr("\u0643\u0644 \u0641\u0648\u0627\u062a\u064a\u0631 \u0627\u0644\u0622\u062c\u0644"))
    }

    /**
     * This list item uses the default text style inherited from the surrounding composition.
     */
    internal val `lambda$650403732`: @Composable LazyItemScope.() -> Unit = {
        Text(tr("\u0644\u0627 \u062a\u0648\u062c\u062f \u0641\u0648\u0627\u062a\u064a\u0631 \u0622\u062c\u0644 \u0645\u0633\u062c\u0644\u0629"))
    }

    /**
     * The RowScope receiver matches the content parameter that Material3 buttons take.
     */
    internal val `lambda$-190663777`: @Composable RowScope.() -> Unit = {
        Text(tr("\u0627\u0644\u062a\u062d\u0635\u064a\u0644 \u0648\u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644"))
    }

    internal val `lambda$539092909`: @Composable RowScope.() -> Unit = {
        Text(tr("\u062d\u0641\u0638 \u0627\u0644\u062a\u062d\u0635\u064a\u0644"))
    }

    internal val `lambda$918145930`: @Composable RowScope.() -> Unit = {
        Text(tr("\u0631\u062c\u0648\u0639"))
    }

    internal val `lambda$-2078935628`: @Composable () -> Unit = {
        Text(tr("\u0627\u0644\u0645\u0628\u0644\u063a \u0627\u0644\u0645\u062d\u0635\u0644"))
    }

    internal val `lambda$-872264739`: @Composable () -> Unit = {
        Text(tr("\u0627\u0644\u0628\u064a\u0627\u0646"))
    }

    internal val `lambda$1765370276`: @Composable RowScope.() -> Unit = {
        Text(tr("\u0631\u062f \u0627\u0644\u062a\u062d\u0635\u064a\u0644"))
    }
}
