/*
 * Holds one shared, ready-made composable lambda for each fixed label that the menu pairing dialog
 * shows, so every composition reuses the same instance instead of allocating a new one. Each
 * lambda takes the same path. It records source information and asks the composer whether its body
 * must run. If a trace is active, it opens a trace event, emits a single Text showing the result
 * of tr on a constant literal, and then closes the trace event. When the composer reports that no
 * work is needed, the lambda skips to the end of its group and keeps its earlier output. None of
 * the values read shared mutable state, so callers may use them in any order and any number of
 * times.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sa.zalmetra.shared.tr

/**
 * Each property is set once, when the object is first used, and never changes. This is what lets
 * callers compare these lambda instances by identity across recompositions.
 */
internal object `ComposableSingletons$MenuPairingDialogKt` {
    /**
     * The integer key given to composableLambdaInstance identifies this lambda's group. The same
     * number goes to traceEventStart, so trace events line up with the group. Keys must stay
     * distinct among these properties. Passing false creates the lambda without change tracking,
     * which fits a body that captures nothing that can change.
     */
    val `lambda$-334974556`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-334974556, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C45@2366L29:MenuPairingDialog.kt#m80g8v")
            // The mask 17 keeps bits 0 and 4 of changed. When changed is 16, the test is false and
            // shouldExecute may let the composer skip. When changed is 17 or 0, the test is true
            // and the body runs. Bit 0 is also passed on its own as the second argument.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                // Tracing calls run only while a trace is active, so normal composition pays only
                // for this check. The start here is paired with the end after Text.
                if (isTraceInProgress()) {
                    traceEventStart(
                        -334974556,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$-334974556.<anonymous> (MenuPairingDialog.kt:45)"
                    )
                }
                // Only the result of tr on the literal is shown. The RowScope receiver is never
                // used, so the text goes wherever the calling row places it.
                Text(
                    text = tr("\u0631\u0628\u0637 \u0623\u0648\u0644 \u062c\u0647\u0627\u0632 \u0645\u0646\u064a\u0648")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping keeps the Text this group emitted before. The composer still moves past
                // the group, so later groups stay aligned with their stored slots.
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Follows the same path as the lambda above, with its own key, source-information string and
     * literal. Only the emitted text differs.
     */
    val `lambda$1291578925`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1291578925, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C57@3535L33:MenuPairingDialog.kt#m80g8v")
            // Same skip rule as above: a changed value of 16 allows skipping, and any value that
            // sets bit 0 or clears bit 4 runs the body.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1291578925,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$1291578925.<anonymous> (MenuPairingDialog.kt:57)"
                    )
                }
                Text(
                    text = tr("\u0631\u0628\u0637 \u062c\u0647\u0627\u0632 \u062c\u062f\u064a\u062f \u0628\u0631\u0645\u0632 QR")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The sourceInformation string records where this content sits in MenuPairingDialog.kt, so
     * tooling can map the group back to its source.
     */
    val `lambda$1848745559`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1848745559, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C120@9981L17:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1848745559,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$1848745559.<anonymous> (MenuPairingDialog.kt:120)"
                    )
                }
                Text(
                    text = tr("\u0625\u063a\u0644\u0627\u0642")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike the RowScope lambdas, this one is a Function2 with no receiver. Its skip test
     * therefore uses a different mask on changed.
     */
    val `lambda$1544242992`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1544242992, false) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C96@6644L39:MenuPairingDialog.kt#m80g8v")
            // The mask 3 keeps the low two bits. A changed value of 2 gives false and allows
            // skipping, while 0, 1 or 3 give true and make the body run.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1544242992,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$1544242992.<anonymous> (MenuPairingDialog.kt:96)"
                    )
                }
                Text(
                    text = tr("\u0631\u0628\u0637 \u062c\u0647\u0627\u0632 \u0645\u0646\u064a\u0648 \u0623\u0648 \u0634\u0627\u0634\u0629 \u0637\u0644\u0628\u0627\u062a")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function2<Composer, Int, Unit>

    /**
     * The cast gives the property a plain Function3 type, which callers can pass as row content.
     * The instance keeps the key it was created with.
     */
    val `lambda$-987331724`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-987331724, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C108@8761L42:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -987331724,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$-987331724.<anonymous> (MenuPairingDialog.kt:108)"
                    )
                }
                Text(
                    text = tr("\u0645\u0631\u0627\u062c\u0639\u0629 \u0641\u0643 \u0627\u0644\u0627\u0631\u062a\u0628\u0627\u0637 \u0648\u0631\u0628\u0637 \u0627\u0644\u062c\u062f\u064a\u062f")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Another row-content lambda with the same structure. Its literal and key are its only
     * differences from the others.
     */
    val `lambda$928988570`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(928988570, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C115@9578L26:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        928988570,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$928988570.<anonymous> (MenuPairingDialog.kt:115)"
                    )
                }
                Text(
                    text = tr("\u0625\u0646\u0634\u0627\u0621 \u0631\u0645\u0632 \u062c\u062f\u064a\u062f")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same pattern. Because the instance is shared, every caller that uses this property shows the
     * same text.
     */
    val `lambda$-971666460`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-971666460, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C118@9911L26:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -971666460,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$-971666460.<anonymous> (MenuPairingDialog.kt:118)"
                    )
                }
                Text(
                    text = tr("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This string and the next lambda's both start with C121 and differ only in offset (10364
     * versus 10445). Those offsets and the distinct keys are what tell the two groups apart.
     */
    val `lambda$125472242`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(125472242, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C121@10364L35:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        125472242,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$125472242.<anonymous> (MenuPairingDialog.kt:121)"
                    )
                }
                Text(
                    text = tr("\u062a\u0623\u0643\u064a\u062f \u0648\u062a\u062c\u0647\u064a\u0632 \u0631\u0645\u0632 \u0627\u0644\u062c\u062f\u064a\u062f")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shares the position number 121 with the lambda above and the one below. The key 543360944
     * keeps its group separate.
     */
    val `lambda$543360944`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(543360944, false) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C121@10445L17:MenuPairingDialog.kt#m80g8v")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        543360944,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$543360944.<anonymous> (MenuPairingDialog.kt:121)"
                    )
                }
                Text(
                    text = tr("\u0625\u0644\u063a\u0627\u0621")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A third group tied to position 121, here at offset 10072. Like the other Function2 value, it
     * takes only a composer and change bits.
     */
    val `lambda$-2059551861`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2059551861, false) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C121@10072L42:MenuPairingDialog.kt#m80g8v")
            // Same two-bit rule as the other Function2 lambda: only a changed value of 2 lets the
            // composer skip.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2059551861,
                        changed,
                        -1,
                        "sa.zalmetra.pos.menu.ComposableSingletons\$MenuPairingDialogKt.lambda\$-2059551861.<anonymous> (MenuPairingDialog.kt:121)"
                    )
                }
                // Editing this literal changes only this lambda's output. Every caller that reads
                // this property then sees the new text.
                Text(
                    text = tr("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u0630\u064a \u0633\u064a\u0641\u0643 \u0627\u0631\u062a\u0628\u0627\u0637\u0647")
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // When skipped, the previously emitted Text stays in place and no trace event is
                // opened or closed.
                composer.skipToGroupEnd()
            }
            Unit
        } as Function2<Composer, Int, Unit>
}
