/*
 * Keeps a queue of activation receipts waiting for server acknowledgement, plus a map of
 * acknowledged hashes, in one JSON file in no-backup storage. Each public method takes the shared
 * lock, reads the whole file, edits it and writes it back through save. Each successful save also
 * bumps generation, so observers see the change. A receipt enters through enqueue and is handed
 * out by pending. It then leaves through acknowledged, or gains an attempt through failed, and
 * retry resets every attempt count.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivationReceipts(context: Context) {
    /**
     * AtomicFile keeps the previous contents recoverable if a write fails, so readers never see a
     * half-written file.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "smco-activation-receipts.json"))

    /**
     * Data counts as present if either the base file or its backup exists; with neither, reading
     * starts from an empty object.
     */
    private fun read(): JSONObject = if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists())
        JSONObject(String(file.readFully())) else JSONObject()

    private fun rows(value: JSONObject) = value.optJSONArray("pending")
        ?.let { array -> (0 until array.length()).map(array::getJSONObject) }.orEmpty()

    /**
     * A receipt's identity is its reference plus appliedHash only, so rows from pending still
     * match after attempts change.
     */
    private fun same(left: JSONObject, right: JSONObject) =
        left.optString("reference") == right.optString("reference") &&
            left.optString("appliedHash") == right.optString("appliedHash")

    private fun save(value: JSONObject) {
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            file.finishWrite(stream)
            // Incremented only after finishWrite succeeds, so a failed save never signals
            // observers.
            generation.value += 1L
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun enqueue(reference: String, token: String, hash: String, version: String): Unit = synchronized(lock) {
        require(Regex("ACT-[A-F0-9]{12}").matches(reference))
        require(Regex("[a-f0-9]{64}").matches(token))
        require(Regex("[a-f0-9]{64}").matches(hash))
        val receipt = JSONObject()
            .put("reference", reference)
            .put("receiptToken", token)
            .put("appliedHash", hash)
            .put("appVersion", version.take(40))
        val root = read()
        val pending = rows(root)
        // Enqueueing the same reference and hash twice is a no-op.
        if (pending.any { same(it, receipt) }) return
        // This also skips a receipt already acknowledged under this hash for this reference.
        if (root.optJSONObject("ack")?.optJSONObject(hash)?.optString("reference") == reference) return
        // The queue is capped at 50 rows, so the 51st distinct enqueue throws
        // IllegalArgumentException.
        require(pending.size < 50) { "تأكيدات تطبيق كثيرة معلقة؛ راجع الاتصال" }
        save(root.put("pending", JSONArray(pending + receipt.put("attempts", 0))))
    }

    fun pending(): List<JSONObject> = synchronized(lock) {
        // Returns at most four rows with fewer than 8 attempts, as deep copies. Rows at 8 stay
        // stored and keep waiting true, but are not handed out until retry.
        rows(read()).filter { it.optInt("attempts") < 8 }.take(4).map { JSONObject(it.toString()) }
    }

    @Throws(IOException::class, JSONException::class)
    fun waiting(): Boolean = synchronized(lock) { rows(read()).isNotEmpty() }

    fun retry() = synchronized(lock) {
        val root = read()
        save(root.put("pending", JSONArray(rows(root).map { it.put("attempts", 0) })))
    }

    @Throws(IOException::class, JSONException::class)
    fun failed(body: JSONObject) = synchronized(lock) {
        val root = read()
        // A row at 7 attempts becomes 8 here and drops out of pending.
        val next = rows(root).map { if (same(it, body)) it.put("attempts", it.optInt("attempts") + 1) else it }
        save(root.put("pending", JSONArray(next)))
    }

    @Throws(IOException::class, JSONException::class)
    fun acknowledged(body: JSONObject, at: Long) = synchronized(lock) {
        val root = read()
        val ack = root.optJSONObject("ack") ?: JSONObject()
        ack.put(body.getString("appliedHash"), JSONObject()
            .put("reference", body.getString("reference"))
            .put("at", at))
        // Keep only the 100 most recent acknowledgements.
        ack.keys().asSequence().toList()
            .sortedByDescending { ack.getJSONObject(it).getLong("at") }
            .drop(100)
            .forEach(ack::remove)
        // The row is removed and the ack recorded in one save, so enqueue cannot re-add an
        // acknowledged receipt.
        val next = rows(root).filterNot { same(it, body) }
        save(root.put("pending", JSONArray(next)).put("ack", ack))
    }

    @Throws(IOException::class, JSONException::class)
    fun confirmed(hash: String) = synchronized(lock) {
        // Matches on the hash alone, whatever the reference.
        read().optJSONObject("ack")?.has(hash) == true
    }

    companion object {
        /**
         * Shared by all instances, so their read-modify-write cycles on the file never interleave.
         */
        private val lock = Any()
        val generation = MutableStateFlow(0L)

        /**
         * Produces 64 lowercase hex characters, the same format that enqueue requires of token and
         * hash.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
    }
}
