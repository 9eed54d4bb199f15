/*
 * Runs the DONE update for one row on the IO dispatcher, so the caller's dispatcher is not held
 * while the bridge call runs.
 */
package sa.zalmetra.pos.menu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class BoardMarkDoneOnIo(
    private val bridge: MenuBridge,
    private val row: JSONObject,
) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        // A new BoardMarkDone is built on each call from the same bridge and row.
        BoardMarkDone(bridge, row)()
    }
}
