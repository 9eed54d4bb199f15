/*
 * Shows the repository's readiness items for the chosen fiscal mode as one bulleted message.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository

suspend fun loadReadiness(repository: FiscalModeRepository, target: MutableState<FiscalMode>, message: MutableState<String?>) {
    val mode = target.value
    val items = repository.readiness(mode)
    // An empty list gives an empty string, not null; failures propagate to the caller.
    message.value = items.joinToString("\n") { "• $it" }
}
