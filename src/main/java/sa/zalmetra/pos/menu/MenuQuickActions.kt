/*
 * Holds reusable composable lambdas that each render one Text of a fixed escaped string passed
 * through tr. They are built once as top-level values, and callers hand them to composable slots
 * instead of writing the Text inline.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * The RowScope receiver lets this fill slots typed RowScope.() -> Unit, such as Material3 Button
 * content.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u063a\u0644\u0627\u0642")) }

/**
 * With no receiver, this fits plain () -> Unit slots, such as an AlertDialog title.
 */
internal val preparingOrdersTitle: @Composable () -> Unit = { Text(tr("\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u062d\u0636\u064a\u0631")) }

internal val deliveredLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0645 \u0627\u0644\u062a\u0633\u0644\u064a\u0645")) }

internal val readyLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062c\u0627\u0647\u0632")) }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0645")) }

internal val clearCartLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0641\u0631\u064a\u063a \u0627\u0644\u0633\u0644\u0629")) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u0644\u063a\u0627\u0621")) }

internal val newCustomerPrompt: @Composable () -> Unit = { Text(tr("\u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0645\u0646\u064a\u0648 \u0644\u0639\u0645\u064a\u0644 \u062c\u062f\u064a\u062f\u061f")) }

/**
 * This passes the same escaped string as closeLabel through tr, so both render identical text.
 */
internal val closeTextLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u063a\u0644\u0627\u0642")) }

internal val selectMenuDeviceTitle: @Composable () -> Unit = { Text(tr("\u0627\u062e\u062a\u0631 \u062c\u0647\u0627\u0632 \u0627\u0644\u0645\u0646\u064a\u0648")) }

/**
 * tr runs each time this lambda composes, so the label shows whatever tr returns then.
 */
internal val menuLinkSettingsLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0631\u0628\u0637 \u0627\u0644\u0645\u0646\u064a\u0648")) }
