/*
 * Refreshes the board through the bridge, then reads its rows, and returns them as JSON objects.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

internal class BoardRowsSync(
    private val bridge: MenuBridge,
) {
    // Any failure while syncing or reading yields an empty board.
    suspend operator fun invoke(): List<JSONObject> = try {
        // The sync runs first so the rows read next include what it fetched.
        bridge.syncBoard()
        bridge.boardRows()
    } catch (_: Throwable) { emptyList() }
}
