/*
 * Holds one backup copy that is still waiting to be sent, with its retry bookkeeping (attempt
 * count and next attempt time). It converts to the remote copy description and round-trips through
 * JSON so the queue can be stored as text.
 */
package sa.zalmetra.pos.backup

import org.json.JSONObject

data class PendingDriveCopy(
    val id: String,
    val owner: String,
    val device: String,
    val keyTag: String,
    val hash: String,
    val bytes: Long,
    val created: Long,
    val session: String = "",
    val attempts: Int = 0,
    val nextAttempt: Long = 0,
) {
    /**
     * The remote file name comes from the creation time, so created 1700000000000 gives
     * "SMCO-1700000000000.smco".
     */
    fun remote() = DriveCopy(id, "SMCO-$created.smco", owner, device, keyTag, hash, bytes, created, false)

    /**
     * nextAttempt is written under the key "next", which parse reads back.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("owner", owner)
        .put("device", device)
        .put("keyTag", keyTag)
        .put("hash", hash)
        .put("bytes", bytes)
        .put("created", created)
        .put("session", session)
        .put("attempts", attempts)
        .put("next", nextAttempt)

    companion object {
        // The seven core fields use get calls and throw when absent; session, attempts and next
        // fall back to empty or zero.
        fun parse(value: String) = JSONObject(value).run {
            PendingDriveCopy(
                getString("id"),
                getString("owner"),
                getString("device"),
                getString("keyTag"),
                getString("hash"),
                getLong("bytes"),
                getLong("created"),
                optString("session"),
                optInt("attempts"),
                optLong("next"),
            )
        }
    }
}
