/*
 * Keeps an opt-in queue of fiscal diagnostic reports in one JSON file and posts them to a support
 * endpoint one at a time. An admin sets consent through configure, which also schedules the
 * background job with the new value. runDue is called directly or through sendNow. It reads the
 * fiscal monitor, queues a report when the summary calls for one, then tries to send the oldest
 * queued report. configure and runDue change the file only under one mutex, and each failed send
 * sets a retry time based on the failure count.
 */
package sa.zalmetra.pos.support

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.zatca.FiscalIssuance

class FiscalDiagnostics(
    private val context: Context,
    private val db: AppDatabase,
    private val activation: ActivationManager,
    private val fiscal: FiscalIssuance
) {
    /**
     * Kept in the no-backup directory; AtomicFile replaces the whole file on each save, so an
     * interrupted write leaves the previous JSON readable.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "smco-support-diagnostics.json"))
    /**
     * Serialises the read-modify-save cycles of configure and runDue so they never interleave.
     */
    private val mutex = Mutex()

    /**
     * A missing, empty or corrupt file yields an empty object, so every key falls back to its opt
     * default and consent reads as false.
     */
    private fun read(): JSONObject = try {
        JSONObject(file.readFully().toString(Charsets.UTF_8))
    } catch (_: Throwable) {
        JSONObject()
    }

    /**
     * On any write error the partial output is discarded with failWrite and the error is rethrown
     * to the caller.
     */
    private fun save(value: JSONObject) {
        val output = file.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * Reads the file on every access without taking the mutex.
     */
    val enabled: Boolean get() = read().optBoolean("consent-v1", false)

    private suspend fun admin(userId: String) {
        val user = db.securityDao().findUserById(userId)
        // Throws IllegalArgumentException unless the user exists, is active and has role ADMIN.
        require(user != null && user.isActive && user.role == "ADMIN") { "هذه الإعدادات للمدير فقط" }
    }

    suspend fun configure(userId: String, value: Boolean) = withContext(Dispatchers.IO) {
        mutex.withLock {
            admin(userId)
            // The consent time is refreshed both when enabling and when disabling; later it fills
            // consentAt in each report.
            val state = read().put("consent-v1", value).put("consent-at", System.currentTimeMillis())
            if (!value) {
                // Withdrawing consent drops every queued report and retry state.
                state.remove("queue")
                state.remove("last-state")
                state.remove("retry-at")
                state.remove("failures")
            }
            save(state)
            FiscalDiagnosticsJob.schedule(context, value)
        }
    }

    suspend fun sendNow(userId: String): String {
        admin(userId)
        // Consent is checked here before the lock; runDue checks it again under the mutex.
        require(enabled) { "فعّل الموافقة أولًا" }
        return runDue(force = true)
    }

    suspend fun runDue(force: Boolean = false): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            val value = read()
            // Nothing is queued or sent without consent, even when force is true.
            if (!value.optBoolean("consent-v1", false)) return@withContext "إرسال التشخيص متوقف"
            val now = System.currentTimeMillis()
            val queue = value.optJSONArray("queue") ?: JSONArray()
            val monitor = fiscal.monitor(now)
            if (monitor != null) {
                val summary = monitor.queue
                // waiting and unsealed are counted together, both for the flags and for the
                // pending field.
                val flags = DiagnosticRules.flags(summary.rejected, summary.unknown, summary.waiting + summary.unsealed, monitor.unitMissing, monitor.unitNotReady, monitor.renewalUnknown, monitor.retiredUnreported)
                val codes = DiagnosticRules.safeCodes(monitor.problems.joinToString(",") { it.issuesJson })
                // Status codes outside 100..599 are dropped and stored as 0.
                val httpStatus = monitor.lastFailure?.httpStatus?.takeIf { it in 100..599 }
                val summaryObject = JSONObject().put("flags", JSONArray(flags)).put("codes", JSONArray(codes)).put("rejected", summary.rejected).put("unknown", summary.unknown).put("pending", summary.waiting + summary.unsealed).put("retired", monitor.retiredUnreported).put("http", httpStatus ?: 0).put("production", monitor.production)
                // The stored state also carries the app version so an update re-reports the same problems.
                val summaryJson = summaryObject.toString() + "|1.2.62"
                val previous = value.optString("last-state")
                // A report is considered when there are flags now or a summary was stored before,
                // so a return to no flags after a problem can also be reported. shouldQueue
                // decides from the previous and current summaries and the queue length.
                if((flags.isNotEmpty() || previous.isNotEmpty()) && DiagnosticRules.shouldQueue(previous, summaryJson, queue.length())) {
                    if (!value.has("ingestToken")) {
                        // The token is 32 random bytes written as 64 lowercase hex characters. It
                        // is created together with the installation id only once, and both are
                        // reused in later reports.
                        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
                        value.put("ingestToken", bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }).put("installationId", java.util.UUID.randomUUID().toString())
                    }
                    val company = db.settingsDao().getCompanyProfile()
                    // The business name is cut to 120 characters and replaced by a default when
                    // blank. The OS version is cut to 40 characters and the model to 100.
                    val report = JSONObject().put("incidentId", java.util.UUID.randomUUID().toString()).put("deviceId", activation.request).put("installationId", value.getString("installationId")).put("ingestToken", value.getString("ingestToken")).put("businessName", (company?.companyName?.take(120).orEmpty()).ifBlank { "POS Store" }).put("consentVersion", 1).put("consentAt", value.optLong("consent-at", now)).put("capturedAt", now).put("appVersion", "1.2.62").put("osVersion", Build.VERSION.RELEASE.take(40)).put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(100)).put("summary", summaryObject)
                    queue.put(report)
                    value.put("queue", queue).put("last-state", summaryJson)
                    // Saving before the send keeps the queued report even if the send fails.
                    save(value)
                }
            }
            if (queue.length() == 0) return@withContext "لا توجد مشاكل ضريبية جديدة لإرسالها"
            // force skips the back-off wait but not the empty-queue check.
            if (!force && value.optLong("retry-at", 0) > now) return@withContext "التقرير محفوظ للمحاولة لاحقًا"
            try {
                val connection = (URL(System.getProperty(ENDPOINT_PROPERTY) ?: ENDPOINT).openConnection() as HttpURLConnection)
                try {
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 8_000
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Only the oldest queued report is sent per run.
                    val body = queue.getJSONObject(0).toString().toByteArray(Charsets.UTF_8)
                    // Bodies over 16,384 bytes throw and are handled like a failed send.
                    require(body.size <= 16_384)
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                    // Any other status counts as a failure, including redirects, because they are
                    // not followed.
                    require(connection.responseCode == 200 || connection.responseCode == 201) { "التقرير محفوظ للمحاولة لاحقًا" }
                } finally {
                    connection.disconnect()
                }
                // The head is removed only after a 200 or 201 reply.
                queue.remove(0)
                save(value.put("queue", queue).put("last-sent", now).put("failures", 0).put("retry-at", 0))
                "تم إرسال تقرير مختصر للدعم"
            } catch (error: Exception) {
                // Coroutine cancellation is rethrown so it is not recorded as a send failure.
                if (error is CancellationException) throw error
                // Failures stop at 8, so a ninth failure in a row still stores 8 and retryDelay
                // never gets more than 8.
                val failures = (value.optInt("failures", 0) + 1).coerceAtMost(8)
                save(value.put("failures", failures).put("retry-at", now + DiagnosticRules.retryDelay(failures)))
                "التقرير محفوظ؛ سيُعاد عند توفر الاتصال دون التأثير على البيع"
            }
        }
    }

    companion object {
        const val ENDPOINT = "https://api.pos-support.example/api/client/diagnostics"
        /** The system property that points the endpoint elsewhere, such as a stand-in on this machine. */
        const val ENDPOINT_PROPERTY = "sa.zalmetra.pos.support.endpoint"
    }
}
