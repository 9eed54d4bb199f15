/*
 * Talks to a remote activation service in JSON and keeps this device's activation progress in one
 * small JSON file. Every public call reads that file again and builds a request carrying the
 * device id from manager and a per-install secret that identity creates on first need. It sends
 * the request through exchange, checks that the reply echoes the same device id or reference, and
 * writes the changed fields back with save. A request reference from submit, recover or the
 * device-link route must exist before check can poll. An approved license is previewed, its
 * receipt fields are saved, and it is then installed. A receipt is then queued and uploaded under
 * a shared lock.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import sa.zalmetra.license.DeviceLinkCode

/**
 * Online activation requests, device linking and receipt uploads for the
 * licensing service. Request state is kept in a local file.
 */
class OnlineActivation(
    private val context: Context,
    private val manager: ActivationManager,
    private val transport: ((String, String, JSONObject) -> JSONObject)? = null,
) {
    /**
     * AtomicFile makes each save all-or-nothing, and noBackupFilesDir is left out of Android auto
     * backup, so the secret and reference stay with this install.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "smco-online-activation.json"))

    /**
     * A missing file or corrupt JSON reads as an empty object, so callers see no reference, no
     * link code, and a secret that identity will regenerate.
     */
    private fun read(): JSONObject = try {
        JSONObject(String(file.readFully(), Charsets.UTF_8))
    } catch (_: Throwable) {
        JSONObject()
    }

    fun state(): RequestState? {
        val data = read()
        val reference = data.optString("reference")
        // Only "ACT-" followed by 12 uppercase hex characters counts as a pending request; any
        // other stored value makes check and checkDirect act as if nothing was submitted.
        if (!reference.matches(Regex("ACT-[A-F0-9]{12}"))) return null
        return RequestState(
            reference,
            data.optString("business"),
            data.optString("contact"),
            data.optString("phone"),
        )
    }

    /**
     * Time of the last approved online check. 0 = never verified online.
     */
    fun lastVerifiedAt(): Long = read().optLong("lastVerifiedAt", 0L)

    /**
     * Returns the stored code only when DeviceLinkCode.isCode accepts it, otherwise null.
     */
    fun deviceLinkCode(): String? {
        val code = read().optString("deviceLinkCode")
        return code.takeIf(DeviceLinkCode::isCode)
    }

    fun deviceRecoveryRequired(): Boolean =
        read().optBoolean("deviceRecoveryRequired", false)

    /**
     * The short code is validated and normalized before sending. The reply must name this device
     * and carry a license with the SMCT1. prefix. Nothing is written to the state file here:
     * manager.preview runs and the license string goes back to the caller.
     */
    suspend fun redeemTemporary(input: String): String = withContext(Dispatchers.IO) {
        require(TemporaryLicense.isShortCode(input)) { "كود التفعيل المؤقت يتكون من12 رقمًا" }
        val request = JSONObject()
            .put("code", TemporaryLicense.normalizeCode(input))
            .put("deviceId", manager.request)
        val response = exchange("POST", request, "/temporary")
        require(response.optString("deviceId") == manager.request) { "التصريح لا يخص هذا الجهاز" }
        val license = response.getString("license")
        require(license.startsWith("SMCT1.")) { "رد التصريح المؤقت غير صحيح" }
        manager.preview(license)
        license
    }

    /**
     * identity runs first so the secret sent here is the one kept for later calls. The normalized
     * link code from the reply is stored for checkDirect.
     */
    suspend fun registerDeviceLink(): String = withContext(Dispatchers.IO) {
        val data = identity()
        val request = JSONObject()
            .put("deviceId", manager.request)
            .put("secret", data.getString("secret"))
        val response = exchange("POST", request, "/device-link")
        require(response.getString("deviceId") == manager.request) { "رمز الربط لا يخص هذا الجهاز" }
        val code = DeviceLinkCode.normalize(response.getString("linkCode"))
        data.put("deviceLinkCode", code)
        save(data)
        code
    }

    /**
     * Checks activation through the device link code, falling back to the
     * pending request reference. Unknown link states throw.
     */
    suspend fun checkDirect(
        activateLicense: suspend (String) -> Boolean = { manager.activate(it); true },
    ): String = withContext(Dispatchers.IO) {
        // Without a link code it polls by reference when one exists. With neither, it returns a
        // prompt and makes no network call.
        val code = deviceLinkCode() ?: return@withContext run {
            if (state() == null) return@run "أظهر رمز جهازك أولًا ثم تحقق من التفعيل"
            check(activateLicense)
        }
        val data = identity()
        // A recovery request started by recover is polled by its reference instead of through the
        // device link.
        if (data.optBoolean("recovery") && state() != null) return@withContext check(activateLicense)
        val request = JSONObject()
            .put("deviceId", manager.request)
            .put("secret", data.getString("secret"))
            .put("linkCode", code)
        val response = exchange("PUT", request, "/device-link")
        require(
            response.getString("deviceId") == manager.request &&
                response.getString("linkCode") == code
        ) { "رد التفعيل لا يخص هذا الجهاز" }
        // not_activated falls back to polling a stored reference if there is one.
        // recovery_required only records a flag. linked stores the server's reference and then
        // polls it. Any other status throws and leaves the saved state unchanged.
        when (response.getString("status")) {
            "not_activated" -> {
                if (state() != null) return@withContext check(activateLicense)
                "لا يوجد تفعيل معتمد لهذا الجهاز حتى الآن"
            }
            "recovery_required" -> {
                // The flag stays true for deviceRecoveryRequired until an approved check writes
                // false.
                data.put("deviceRecoveryRequired", true)
                save(data)
                "رقم الجهاز محفوظ؛ يلزم تأكيد المالك لاستعادة الربط بعد فقد بيانات التثبيت"
            }
            "linked" -> {
                val reference = response.getString("reference")
                require(reference.matches(Regex("ACT-[A-F0-9]{12}"))) { "مرجع التفعيل غير صحيح" }
                data.put("reference", reference)
                save(data)
                check(activateLicense)
            }
            else -> error("رد التحقق غير صحيح؛ التفعيل الحالي محفوظ")
        }
    }

    /**
     * An existing reference returns "pending" at once without contacting the server, so recover
     * never overwrites a request; newRequest has to clear it first.
     */
    suspend fun recover(): String = withContext(Dispatchers.IO) {
        if (state() != null) return@withContext "pending"
        val data = identity()
        val request = JSONObject()
            .put("deviceId", manager.request)
            .put("secret", data.getString("secret"))
            .put("metadata", JSONObject()
                .put("appVersion", "1.2.62")
                .put("platform", "android")
                .put("osVersion", Build.VERSION.RELEASE.take(40))
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(100)))
        val response = exchange("POST", request, "/recovery")
        val status = response.getString("status")
        // Only pending stores anything. It saves the reference and sets recovery to true, and
        // checkDirect reads that flag to poll by reference.
        require(status in setOf("pending", "not_found", "expired")) { "رد خدمة الاسترجاع غير صحيح" }
        if (status == "pending") {
            val reference = response.getString("reference")
            require(reference.matches(Regex("ACT-[A-F0-9]{12}"))) { "رقم طلب الاسترجاع غير صحيح" }
            data.put("reference", reference).put("recovery", true)
            save(data)
        }
        status
    }

    /**
     * If writing fails, failWrite drops the partial file so the previous contents survive, and the
     * error is rethrown to the caller.
     */
    private fun save(data: JSONObject) {
        val stream = file.startWrite()
        try {
            stream.write(data.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (t: Throwable) {
            file.failWrite(stream)
            throw t
        }
    }

    /**
     * The secret is 32 random bytes as 64 lowercase hex characters. The mask turns a byte of -1
     * into "ff" rather than a sign-extended value, and 10 becomes "0a". It is saved right away,
     * and the whole object is returned so callers can add fields and save without losing other
     * keys.
     */
    private fun identity(): JSONObject {
        val data = read()
        if (!data.optString("secret").matches(Regex("[a-f0-9]{64}"))) {
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            data.put("secret", secret.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) })
            save(data)
        }
        return data
    }

    /**
     * @param purpose "activation", "renewal" or "features"; other values are
     *   rejected.
     */
    suspend fun submit(
        business: String,
        contact: String,
        phone: String,
        purpose: String = "activation",
        requestedFeatures: String = "",
    ): RequestState = withContext(Dispatchers.IO) {
        // A purpose outside the three allowed values fails with the default
        // IllegalArgumentException message.
        require(purpose in setOf("activation", "renewal", "features"))
        // Requested features are only allowed, and then required, for a
        // "features" request.
        require(
            if (purpose == "features") requestedFeatures.trim().length in 2..500
            else requestedFeatures.isEmpty()
        )
        // Lengths are checked after trimming, so " A " counts as one character and is rejected.
        require(business.trim().length in 2..120 && contact.trim().length in 2..100) { "أدخل اسم المنشأة والمسؤول" }
        // Accepts an optional leading plus and 7 to 15 ASCII digits, for example "+1234567".
        require(phone.trim().matches(Regex("\\+?[0-9]{7,15}"))) { "أدخل الجوال بالأرقام الإنجليزية" }
        val data = identity()
        val body = JSONObject()
            .put("deviceId", manager.request)
            .put("secret", data.getString("secret"))
            .put("businessName", business.trim())
            .put("contactName", contact.trim())
            .put("phone", phone.trim())
            .put("metadata", JSONObject()
                .put("appVersion", "1.2.62")
                .put("platform", "android")
                .put("osVersion", Build.VERSION.RELEASE.take(40))
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(100)))
        // getJSONObject returns the nested object already in body, so adding purpose here changes
        // the payload that is sent.
        val meta = body.getJSONObject("metadata").put("purpose", purpose)
        if (purpose == "features") meta.put("requestedFeatures", requestedFeatures.trim())
        // With no path the request goes to ENDPOINT itself.
        val reference = exchange("POST", body).getString("reference")
        require(reference.matches(Regex("ACT-[A-F0-9]{12}"))) { "رد خدمة التفعيل غير صحيح" }
        data.put("reference", reference)
            .put("business", business.trim())
            .put("contact", contact.trim())
            .put("phone", phone.trim())
        save(data)
        // Re-reads the file. The reference just saved passed the same pattern that state uses, so
        // this is not null.
        requireNotNull(state())
    }

    /** Polls the current request and installs an approved signed license. */
    suspend fun check(activateLicense: suspend (String) -> Boolean = { manager.activate(it); true }): String =
        withContext(Dispatchers.IO) {
        // identity comes before state so a secret exists even when the file was empty.
        val data = identity()
        val current = state() ?: throw IllegalArgumentException("أرسل طلب التفعيل أولًا")
        val request = JSONObject()
            .put("deviceId", manager.request)
            .put("reference", current.reference)
            .put("secret", data.getString("secret"))
        // A reply that names another reference is rejected before any status is acted on.
        var response = exchange("PUT", request)
        require(response.optString("reference") == current.reference) { "رد التفعيل لا يخص الطلب الحالي" }
        // With grant protocol 2 or later the approved license is fetched by a
        // second request that asks for the latest grant.
        if (response.optString("status") == "approved" &&
            response.optInt("grantProtocol") >= 2
        ) {
            // Copying through toString leaves the first request unchanged while adding latestGrant
            // to the second.
            val latest = JSONObject(request.toString()).put("latestGrant", true)
            response = exchange("PUT", latest)
            require(response.optString("reference") == current.reference) {
                "رد التحديث لا يخص الطلب الحالي"
            }
        }
        return@withContext when (response.getString("status")) {
            "pending" -> "طلبك بانتظار اعتماد الدعم؛ أرسل رقم الطلب عبر واتساب من جوالك"
            "rejected" -> "لم يعتمد الدعم هذا الطلب؛ تواصل معه برقم الطلب"
            "cancelled" -> "طلب التفعيل ملغى؛ راجع المالك قبل إرسال طلب آخر"
            "approved" -> {
                val license = response.getString("license")
                // Verify the license before persisting anything.
                manager.preview(license)
                // This first save records the verification time and clears the recovery flag
                // before the receipt fields are reset.
                data.put("customerId", response.optString("customerId"))
                    .put("lastVerifiedAt", System.currentTimeMillis())
                    .put("deviceRecoveryRequired", false)
                save(data)
                // A token is kept only if it is 64 lowercase hex characters. offeredHash is the
                // hash of the license as offered, and recordApplied later compares it with the
                // hash of what manager exports.
                val receipt = response.optString("receiptToken")
                // Drop any receipt left from an earlier grant.
                data.remove("receiptToken")
                data.remove("offeredHash")
                if (receipt.matches(Regex("[a-f0-9]{64}"))) {
                    data.put("receiptToken", receipt)
                        .put(
                            "offeredHash",
                            ActivationReceipts.hash(license.toByteArray(Charsets.UTF_8)),
                        )
                }
                save(data)
                // The default callback installs through manager.activate and returns true. A
                // callback that returns false leaves installation to the caller, so no receipt is
                // queued here.
                val installed = activateLicense(license)
                // runCatching keeps a receipt failure from changing the reported result.
                if (installed) runCatching { recordApplied() }
                if (installed) {
                    "تم حفظ التفعيل؛ يعمل الترخيص محليًا دون اتصال دائم بالموقع"
                } else {
                    "تم التحقق من الترخيص الجديد؛ راجع التفاصيل وأكّد الحفظ"
                }
            }
            else -> "حالة الطلب غير معروفة؛ راجع الدعم"
        }
    }

    /**
     * Clears the reference and receipt fields but keeps the secret, link code and contact details,
     * so the next submit or recover starts fresh on the same identity.
     */
    fun newRequest() {
        val data = identity()
        data.remove("reference")
        listOf("receiptToken", "offeredHash").forEach(data::remove)
        save(data)
    }

    /**
     * Queues a receipt for the installed license when it matches the offered
     * grant, then schedules and starts its upload.
     */
    fun recordApplied(): Boolean {
        // No receipt is queued for a temporary license or when no license is active.
        if (manager.isTemporary || !manager.isActive()) return false
        val data = read()
        val reference = state()?.reference ?: return false
        val hash = ActivationReceipts.hash(manager.export())
        val token = data.optString("receiptToken")
        // The exported license must hash to the offered value, so a license other than the one
        // offered returns false.
        if (data.optString("offeredHash") != hash || !token.matches(Regex("[a-f0-9]{64}"))) {
            return false
        }
        ActivationReceipts(context).enqueue(reference, token, hash, "1.2.62")
        // With an injected transport nothing is scheduled or launched; the caller runs
        // flushApplied itself.
        if (transport == null) {
            ActivationReceiptJob.schedule(context)
            receiptScope.launch {
                // Failures are left to the scheduled job.
                runCatching { flushApplied() }
            }
        }
        return true
    }

    fun confirmationPending(): Boolean = ActivationReceipts(context).waiting()

    /**
     * Any exception from export or hashing counts as not confirmed.
     */
    fun confirmationSaved(): Boolean = runCatching {
        ActivationReceipts(context).confirmed(ActivationReceipts.hash(manager.export()))
    }.getOrDefault(false)

    /**
     * Rows are reset by retry, then uploaded now; the background job is scheduled only when HTTP
     * is in use.
     */
    suspend fun retryConfirmation() = withContext(Dispatchers.IO) {
        ActivationReceipts(context).retry()
        flushApplied()
        if (transport == null) ActivationReceiptJob.schedule(context)
    }

    /**
     * Uploads every pending receipt under a process-wide lock. A receipt that
     * fails is marked failed and the error is passed on.
     */
    suspend fun flushApplied() = withContext(Dispatchers.IO) {
        // The mutex lives in the companion, so a foreground call and the scheduled job in one
        // process never upload rows at the same time.
        receiptMutex.withLock {
        val receipts = ActivationReceipts(context)
        receipts.pending().forEach { row ->
            try {
            // The row is sent as the body once its attempts counter is removed.
            val request = JSONObject(row.toString()).apply { remove("attempts") }
            val response = exchange("PUT", request)
            // Accept only a confirmation for this exact receipt.
            require(
                response.optBoolean("applied") &&
                    response.optString("reference") == row.getString("reference") &&
                    response.optString("appliedHash") == row.getString("appliedHash")
            ) { "لم يؤكد الموقع استلام تأكيد التطبيق" }
            receipts.acknowledged(row, response.getLong("appliedAt"))
            } catch (e: Exception) {
                receipts.failed(row)
                // Rethrowing ends the loop, so later rows stay pending for the next flush.
                throw e
            }
        }
        }
    }

    /**
     * When a transport is given, it receives every call and no HTTP is attempted.
     */
    private fun exchange(
        method: String,
        body: JSONObject,
        path: String = "",
    ): JSONObject {
        transport?.let { return it(method, path, body) }
        val connection = ENDPOINT.plus(path)
            .let { URL(it).openConnection() as HttpURLConnection }
        try {
            // Redirects are not followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.requestMethod = method
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            // A 404 only on /recovery gets its own message, so other features stay usable.
            require(!(path == "/recovery" && code == 404)) {
                "خدمة استرجاع التفعيل غير متاحة حاليًا؛ التفعيل المحلي وطلب التفعيل متاحان"
            }
            // Redirects are off, so a 3xx reply fails here together with 5xx and other codes
            // outside 2xx and 4xx.
            require(code in 200..299 || code in 400..499) {
                "خدمة التفعيل غير متاحة؛ التفعيل اليدوي والبيع المحلي لا يتأثران"
            }
            val text = requireNotNull(if (code in 200..299) connection.inputStream else connection.errorStream)
                .use {
                    val bytes = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    var read: Int
                    while (it.read(buffer).also { count -> read = count } >= 0) {
                        // The body is capped at 8 KiB; a chunk that would push the total past 8192
                        // bytes throws.
                        require(bytes.size() + read <= 8 * 1024)
                        bytes.write(buffer, 0, read)
                    }
                    bytes.toString("UTF-8")
                }
            val json = try {
                JSONObject(text)
            } catch (_: Throwable) {
                error("رد الخدمة غير متاح؛ استخدم التفعيل اليدوي أو حاول لاحقًا")
            }
            // For a 4xx reply the server's error text, cut to 200 characters, becomes the
            // exception message.
            if (code !in 200..299) throw IllegalArgumentException(
                json.optString("error", "تعذر إكمال طلب التفعيل").take(200)
            )
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Holds a pending request's reference and contact details as state rebuilds them from the
     * file.
     */
    data class RequestState(
        val reference: String,
        val business: String,
        val contact: String,
        val phone: String,
    )

    companion object {
        /** The licence server; the system property sa.zalmetra.pos.license.server (for example http://127.0.0.1:8080) points it at this machine. */
        val ENDPOINT: String get() = System.getProperty("sa.zalmetra.pos.license.server", "https://api.vendor.example") + "/api/client/activation"
        /** Serializes receipt uploads across instances. */
        private val receiptMutex = Mutex()
        /** Process-wide scope for receipt uploads. */
        private val receiptScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    }
}
