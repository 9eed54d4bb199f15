/*
 * Fetches the pairing code on the IO dispatcher, storing it in code, or the exception message,
 * empty if absent, in error.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPairingCode(bridge: MenuBridge, code: MutableState<String>, error: MutableState<String>) {
    runCatching { withContext(Dispatchers.IO) { bridge.pairingCode() } }
        .onSuccess { code.value = it }
        .onFailure { error.value = it.message.orEmpty() }
}
