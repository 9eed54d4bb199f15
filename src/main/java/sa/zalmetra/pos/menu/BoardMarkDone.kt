/*
 * Sets the board status of one row, found by its id, to DONE.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

internal class BoardMarkDone(
    private val bridge: MenuBridge,
    private val row: JSONObject,
) {
    suspend operator fun invoke() {
        // getString throws JSONException if the row has no id field.
        bridge.boardSet(row.getString("id"), "DONE")
    }
}
