/*
 * Holds an optional pane hook for debug code to set. load instantiates that code reflectively and
 * swallows any failure when it is absent.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.Composable

object SimulationExtensions {
    @Volatile
    var exchangePane: (((SandboxVault, SimulationCompletion?, () -> Boolean, suspend () -> Unit) -> @Composable ((Boolean) -> Unit) -> Unit))? = null

    fun load() {
        // The debug extensions are optional; load them reflectively when present.
        try {
            Class.forName("sa.zalmetra.pos.zatca.SimulationDebugExtensions")
                .getField("INSTANCE").get(null)
        } catch (ignored: Throwable) {
        }
    }
}
