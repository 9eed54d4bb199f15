/*
 * Runs the READY update for one row on the IO dispatcher, so the caller's dispatcher is not held
 * while the bridge call runs.
 */
package sa.zalmetra.pos.menu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class BoardMarkReadyOnIo(
    private val bridge: MenuBridge,
    private val row: JSONObject,
) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        BoardMarkReady(bridge, row)()
    }
}
