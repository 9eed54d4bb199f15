/*
 * The hub of SMCO متابعة on this cashier. The binding (signing key, source id, token and the users
 * that signed in from a phone) lives in source.enc in the follow-up folder. pair enrolls the source
 * once and hands out a one-use pairing link valid for ten minutes; the phone sends the login
 * sealed to this device's key, bound to the link's ticket hash. tick reads the service's inbox
 * (logins and report requests), answers them and, while the licence is active, publishes each
 * signed-in user's index and period reports, at most every five minutes (refresh forces it).
 * Every action needs an active ADMIN with follow-up access and a licence that includes FOLLOWUP.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.KeyPairGenerator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.licensing.ActivationManager

class FollowupService(
    context: Context,
    private val db: AppDatabase,
    private val activation: ActivationManager,
    private val client: FollowupClient = FollowupClient(),
    private val clock: () -> Long = FollowupClock,
) {
    val files = FollowupFiles(context)
    private val source = File(files.folder, "source.enc")
    private val mutex = Mutex()
    /** Ticket hash -> expiry of the pairing links handed out since this process started. */
    private val tickets = mutableMapOf<String, Long>()
    private var nextUpload = 0L
    private val state = MutableStateFlow(
        if (configured()) FollowupStatus("saved", "الربط محفوظ؛ تُستأنف المزامنة عند فتح الكاشير") else FollowupStatus()
    )
    val status: StateFlow<FollowupStatus> = state.asStateFlow()

    private fun read(): JSONObject? = if (source.exists() || File("${source.path}.bak").exists()) files.readEncrypted(source) else null

    private fun configuration(root: JSONObject) = FollowupConfiguration(
        root.getString("companyId"), root.getString("privateKey"), root.optString("sourceId"),
        root.optString("token"), root.optString("licenseHash"), root.optBoolean("enabled", true),
    )

    private fun users(root: JSONObject): List<String> =
        root.optJSONArray("users")?.let { list -> (0 until list.length()).map(list::getString) } ?: emptyList()

    private fun save(config: FollowupConfiguration, users: List<String>) =
        files.writeEncrypted(source, config.json().put("users", JSONArray(users.distinct())))

    /** A binding that is stored, enrolled and not disconnected; a file that can't be read counts as none. */
    fun configured(): Boolean = runCatching { read()?.let { configuration(it) }?.let { it.enabled && it.token.isNotEmpty() } == true }.getOrDefault(false)

    private suspend fun guard(actor: String): FollowupPrincipal {
        val user = db.securityDao().findUserById(actor)
        require(user != null && user.isActive && user.role == "ADMIN") { "إدارة الخدمة تتطلب مدير نظام مصرحًا" }
        require(activation.followupGranted()) { "SMCO متابعة غير مشمولة في الترخيص. اطلب إضافتها من المالك." }
        return requireNotNull(FollowupAuthentication.principal(user)) {
            "فعّل صلاحية الدخول إلى SMCO متابعة لحسابك من المستخدمين والصلاحيات أولًا"
        }
    }

    private suspend fun <T> exclusive(busy: String, block: suspend () -> T): T {
        if (!mutex.tryLock()) error(busy)
        try { return withContext(Dispatchers.IO) { block() } } finally { mutex.unlock() }
    }

    /** Returns a one-use pairing link for the phone; enrolls this source first when needed. */
    suspend fun pair(actor: String): String {
        guard(actor)
        return exclusive("المزامنة جارية؛ حاول بعد لحظات") {
            val now = clock()
            val root = read()
            var config = root?.let(::configuration)
            if (config == null || config.token.isEmpty()) {
                val key = config?.privateKey ?: b64(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private.encoded)
                val fresh = FollowupConfiguration(FollowupReports.remoteId(activation.request), key)
                val name = db.settingsDao().getCompanyProfile()?.companyName.orEmpty().ifBlank { "SMCO POS" }
                config = client.enroll(fresh, String(activation.export(), Charsets.UTF_8), activation.request, name, now)
            }
            config = config.copy(enabled = true)
            save(config, root?.let(::users) ?: emptyList())
            val ticket = randomToken()
            tickets.entries.removeAll { it.value < now }
            tickets[sha256(ticket)] = now + 10 * 60_000L
            state.value = state.value.copy(state = "saved", message = "بانتظار دخول الجوال")
            "${FollowupHttp.BASE}#pair=${config.sourceId}.$ticket"
        }
    }

    suspend fun startPairing(actor: String): String = pair(actor)

    suspend fun refresh(actor: String) {
        guard(actor)
        require(activation.isActive()) { "المزامنة تحتاج اشتراك متابعة ساريًا" }
        exclusive("المزامنة جارية؛ حاول بعد لحظات") {
            val root = read()?.takeIf { configured() } ?: error("الربط غير مهيأ")
            sync(root, force = true)
        }
    }

    /** One pass of the periodic work; does nothing while unbound, unlicensed or already running. */
    suspend fun tick() {
        if (!activation.followupGranted() || !configured() || !mutex.tryLock()) return
        try {
            withContext(Dispatchers.IO) { sync(requireNotNull(read()), force = false) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            state.value = state.value.copy(state = "error", message = if (failure is FollowupHttpException) "خدمة المتابعة لم تقبل الاتصال" else "تعذر الاتصال بخدمة المتابعة؛ ستُعاد المحاولة")
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun sync(root: JSONObject, force: Boolean) {
        val config = configuration(root)
        val now = clock()
        val users = users(root).toMutableList()
        val company = config.companyId
        val inbox = JSONObject(client.call("GET", "inbox", config))
        val logins = inbox.optJSONArray("logins") ?: JSONArray()
        for (index in 0 until logins.length()) {
            val login = logins.getJSONObject(index)
            val hash = login.optString("ticketHash")
            // A ticket is good once and only before it expires.
            val fresh = tickets.remove(hash)?.let { it >= now } == true
            val user = if (fresh) FollowupAuthentication.authenticate(db, config, login) else null
            if (user != null) users += user.id
            client.call("PUT", "login", config, JSONObject().put("ticketHash", hash).put("user", user?.json() ?: JSONObject.NULL))
            if (user != null) save(config, users)
        }
        save(config, users)
        val requests = inbox.optJSONArray("requests") ?: JSONArray()
        for (index in 0 until requests.length()) {
            val request = requests.getJSONObject(index)
            val user = FollowupAuthentication.principal(db.securityDao().findUserById(request.getString("userId"))) ?: continue
            val data = try {
                val parameters = request.getJSONObject("parameters")
                when (request.getString("kind")) {
                    "range" -> FollowupReports.period(db, company, user, FollowupReports.range(parameters, now))
                    "document" -> FollowupDocuments.read(db, company, user, parameters)
                    else -> throw IllegalArgumentException("طلب غير معروف")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                FollowupReports.header(company).put("error", failure.message ?: "تعذر تجهيز الطلب")
            }
            client.publish(config, user, "request-${request.getString("id")}", data, now)
        }
        if (!activation.isActive()) {
            state.value = FollowupStatus("limited", "الجوال يقرأ آخر تقارير محفوظة؛ التحديث يحتاج اشتراكًا ساريًا", state.value.lastUpload, now)
            return
        }
        if (force || now >= nextUpload) {
            publishReports(config, users.distinct(), now)
            nextUpload = now + 5 * 60_000L
            state.value = FollowupStatus("ready", "المتابعة متصلة", now, now)
        } else {
            state.value = state.value.copy(lastContact = now)
        }
    }

    private suspend fun publishReports(config: FollowupConfiguration, users: List<String>, now: Long) {
        val periods = FollowupReports.periods(now)
        val list = JSONArray()
        periods.forEach { list.put(JSONObject().put("id", it.id).put("label", it.label).put("from", it.from.toString()).put("to", it.to.toString())) }
        for (id in users) {
            // A user who lost the access right or was disabled gets nothing more.
            val user = FollowupAuthentication.principal(db.securityDao().findUserById(id)) ?: continue
            client.publish(config, user, "index", FollowupReports.index(db, config.companyId, user, now, list), now)
            if (!user.has("reports.view")) continue
            periods.forEach { period ->
                val data = try {
                    FollowupReports.period(db, config.companyId, user, period)
                } catch (tooLarge: FollowupPeriodTooLarge) {
                    FollowupReports.header(config.companyId).put("notice", tooLarge.message)
                }
                client.publish(config, user, "period-${period.id}", data, now)
            }
        }
    }

    /** Stops sending: the key stays (for export), the phone sessions end. */
    suspend fun disconnect(actor: String) {
        guard(actor)
        exclusive("انتظر اكتمال المزامنة") {
            val root = read() ?: error("الربط غير مهيأ")
            save(configuration(root).copy(enabled = false), emptyList())
            tickets.clear()
            state.value = FollowupStatus()
        }
    }

    /** The binding as a recovery file sealed with the password (FollowupRecovery). */
    suspend fun exportRecovery(actor: String, password: CharArray): ByteArray {
        guard(actor)
        return exclusive("انتظر اكتمال المزامنة") {
            val root = read() ?: error("الربط غير مهيأ")
            val plain = configuration(root).json().toString().toByteArray(Charsets.UTF_8)
            try { FollowupRecovery.encrypt(plain, password) } finally { plain.fill(0) }
        }
    }

    suspend fun exportRecovery(actor: String, password: CharArray, context: Context, uri: Uri) =
        exportRecoveryFile(this, actor, password, context, uri, mutableStateOf(null))

    /** Restores a binding from a recovery file; an existing binding is never replaced. */
    suspend fun importRecovery(actor: String, bytes: ByteArray, password: CharArray) {
        guard(actor)
        exclusive("انتظر اكتمال المزامنة") {
            require(!source.exists()) { "يوجد مفتاح ربط محفوظ؛ احتفظ به ولا تستبدله بملف آخر" }
            val plain = FollowupRecovery.decrypt(bytes, password)
            try {
                val config = configuration(JSONObject(String(plain, Charsets.UTF_8)))
                // The key must parse before it is kept.
                FollowupCrypto.publicKey(config)
                save(config, emptyList())
                state.value = FollowupStatus("saved", "استُعيد الربط؛ تُستأنف المزامنة", 0L, 0L)
            } finally { plain.fill(0) }
        }
    }

    suspend fun importRecovery(actor: String, password: CharArray, context: Context, uri: Uri) =
        importRecoveryFile(this, actor, password, context, uri)
}
