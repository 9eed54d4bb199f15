/*
 * Waits for the reset result tied to an id and version by asking the bridge again and again,
 * returning the first non-null string.
 */
package sa.zalmetra.pos.menu

import kotlinx.coroutines.delay

internal class BoardResultPoll(
    private val bridge: MenuBridge,
    private val id: String,
    private val version: Long,
) {
    // Polls every 250 ms until the reset result is available.
    suspend operator fun invoke(): String {
        while (true) {
            // Null means not ready yet; there is no timeout, so only coroutine cancellation during
            // delay ends the wait.
            bridge.resetResult(id, version)?.let { return it }
            delay(250)
        }
    }
}
