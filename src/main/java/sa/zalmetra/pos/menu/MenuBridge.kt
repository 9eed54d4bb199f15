/*
 * Runs a small HTTPS server on the cashier device for paired menu tablets and order-status boards.
 * It pairs new devices with a short-lived ten-digit code. It then answers token-authenticated
 * requests for control state, the catalog, images and new orders. A listener thread accepts
 * sockets and passes each one to a four-thread pool, and handle parses the HTTP request by hand
 * and routes it by method and path. The pairing code, the prepared pairing, the published cart and
 * the cached catalog are guarded by the instance monitor, while Room observers and a preferences
 * listener mark the catalog stale. start must run before pairingCode, and a device pairs either
 * through /pair in one step or through /pair/prepare followed by /pair/commit.
 *
 * Reads menu notice settings from the appearance preferences. noticeLabels returns the three
 * status labels and an enabled flag as JSON, and boardMinutes returns the stored
 * board_ready_minutes value within bounds.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.room.InvalidationTracker
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.ui.HeaderPreferences
import sa.zalmetra.pos.ui.theme.completePosColorScheme
import sa.zalmetra.pos.ui.theme.posHeaderBase
import sa.zalmetra.shared.CashierUpdateReception
import sa.zalmetra.shared.MenuCategoryArt
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.MenuWireProtocol
import sa.zalmetra.shared.OfferCodec
import sa.zalmetra.shared.OfferPricing
import sa.zalmetra.shared.PairingProof
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ScreenAppearance
import sa.zalmetra.shared.ScreenStyle
import sa.zalmetra.shared.tr

const val MENU_NOTICE_PREPARING = "\u0637\u0644\u0628\u0643 \u0642\u064a\u062f \u0627\u0644\u062a\u062c\u0647\u064a\u0632"
const val MENU_NOTICE_RECEIVED = "\u062a\u0645 \u0627\u0633\u062a\u0644\u0627\u0645 \u0637\u0644\u0628\u0643"

@Throws(JSONException::class)
fun noticeLabels(context: Context): JSONObject {
    val preferences = context.getSharedPreferences("appearance", 0)
    return JSONObject()
        .put(
            "received",
            preferences.getString("menu_label_received", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: MENU_NOTICE_RECEIVED,
        )
        .put(
            "preparing",
            preferences.getString("menu_label_preparing", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: MENU_NOTICE_PREPARING,
        )
        .put(
            "ready",
            preferences.getString("menu_label_ready", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: "\u062c\u0627\u0647\u0632 \u0644\u0644\u0627\u0633\u062a\u0644\u0627\u0645",
        )
        .put("enabled", preferences.getBoolean("menu_notice_enabled", true))
}

fun boardMinutes(context: Context): Int =
    context.getSharedPreferences("appearance", 0).getInt("board_ready_minutes", 3).coerceIn(1, 30)

/**
 * Both gates refuse by default: licenseAllowed returns false unless supplied, and followUpAllowed
 * reuses that same lambda, so start and every incoming request fail their checks until a caller
 * passes real predicates.
 */
class MenuBridge(
    internal val context: Context,
    internal val db: AppDatabase,
    val store: MenuStore = MenuStore(context),
    internal val licenseAllowed: () -> Boolean = { false },
    private val followUpAllowed: () -> Boolean = licenseAllowed,
) {
    // UI-facing connection text; start, stop and the listener thread rewrite it.
    val status = MutableStateFlow(tr("متوقف"))
    // Count of stored orders whose status is NEW, recomputed by start and mark.
    val pendingCount = MutableStateFlow(0)
    // Volatile because localPort, connectionRunning and the listener read it without the lock;
    // null means the server is stopped.
    @Volatile private var server: SSLServerSocket? = null
    private var pool: ThreadPoolExecutor? = null
    // Current pairing code; empty means no pairing is open, and the successful pairing paths,
    // cancelPairingInvitation and stop reset it to empty.
    @Volatile private var pin = ""
    // Salt and derived proof served by /pair-proof; proof() copies it before adding fields so this
    // stored object stays unchanged.
    private var pairingProof = JSONObject()
    // Pairing deadline in pairingNow() milliseconds; zero closes pairing even if pin were set.
    @Volatile private var expires = 0L
    // JSON text of the cart shown on customer displays, "{}" when the cashier cart is empty;
    // deviceControl reads it without the lock.
    @Volatile private var cashierCart = "{}"
    // Session id shared by all publishCart calls for one non-empty cart, so a display can tell a
    // new sale from an edit of the current one.
    private var displaySession = ""
    // Volatile so markCatalogChanged, called from Room and preference callbacks on other threads,
    // is seen by currentCatalog.
    @Volatile private var catalogDirty = true
    // Last built catalog paired with the hash of its JSON text.
    private var catalogCache: Pair<String, JSONObject>? = null
    // Time at which the next promotion window opens or closes; the cache is rebuilt after it even
    // without a table change.
    private var catalogNextChange = Long.MAX_VALUE
    // Per device hash, the id of a display-change request still waiting for the device to confirm
    // it through /control/ack.
    private val displayRequests = ConcurrentHashMap<String, String>()
    // Per device hash, the confirmed request id and the result the device reported.
    private val displayReplies = ConcurrentHashMap<String, Pair<String, String>>()
    // Per device hash, the reset version the device confirmed and its result, read by resetResult.
    private val resetReplies = ConcurrentHashMap<String, Pair<Long, String>>()
    // When set, this replaces licenseAllowed in canPairDevices.
    @Volatile internal var pairingAvailabilityHint: (() -> Boolean)? = null
    // Returns null for no device limit; menuDeviceLimit rejects any other value outside 1..50.
    @Volatile internal var menuDeviceLimitProvider: () -> Int? = { null }
    internal var trialRemaining: StateFlow<Int?> = MutableStateFlow(null)
    // Clock used for every pairing expiry check, so it can be replaced independently of
    // System.currentTimeMillis used elsewhere.
    internal var pairingNow: () -> Long = { System.currentTimeMillis() }
    // Pin checks made since the last pairingCode; pair and preparePair share it and both stop
    // after eight.
    private var attempts = 0
    // Device id chosen to be replaced by the next pairing; it frees one slot in the device limit
    // check of preparePair.
    private var pairingReplacement: String? = null
    // Set by pairingInvitation when no device is paired yet, so the first successful pairing also
    // turns menu visibility on.
    private var pairingEnableMenu = false
    // Token issued by /pair/prepare that waits for /pair/commit; while it is set, /pair is
    // refused.
    private var preparedPair: PreparedPair? = null
    // Any write to these tables only marks the catalog stale; the rebuild happens on the next
    // catalog or control request.
    private val tableObserver =
        object : InvalidationTracker.Observer(
            "products", "categories", "promotions", "company_profile", "tax_config",
        ) {
            override fun onInvalidated(tables: Set<String>) = markCatalogChanged()
        }
    // Invoice changes feed the status board; failures are swallowed so the exception never reaches
    // Room's invalidation callback.
    private val salesObserver =
        object : InvalidationTracker.Observer("sales_invoices") {
            override fun onInvalidated(tables: Set<String>) {
                runCatching { syncBoard() }
            }
        }
    // Any appearance key change dirties the catalog because theme, header color and menu options
    // are part of it.
    private val appearanceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> markCatalogChanged() }

    // The preference listener is kept in a field because SharedPreferences holds registered
    // listeners only weakly, and each observer is added inside runCatching so a failure does not
    // stop construction.
    init {
        store.onCatalogChange = ::markCatalogChanged
        runCatching { db.invalidationTracker.addObserver(tableObserver) }
        runCatching { db.invalidationTracker.addObserver(salesObserver) }
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(appearanceListener)
    }

    // Returns 0 while the server is stopped.
    fun localPort(): Int = server?.localPort ?: 0

    // Null means unlimited; a provider value outside 1..50 throws IllegalArgumentException here
    // and so fails the pairing that asked for it.
    fun menuDeviceLimit(): Int? = menuDeviceLimitProvider()?.also { require(it in 1..50) }

    fun canPairDevices(): Boolean = (pairingAvailabilityHint ?: licenseAllowed)()

    fun connectionRunning(): Boolean = server != null

    // Falls back to 8787, the default port of start, so an invitation can name a port before the
    // server runs.
    internal fun connectionPort(): Int = server?.localPort ?: 8787

    // Runs on the IO dispatcher. The user must exist, be active, hold the ADMIN role and have the
    // USERS permission, which fails with IllegalArgumentException. A refused license then fails
    // with IllegalStateException.
    internal suspend fun requirePairingAdmin(userId: String) {
        withContext(Dispatchers.IO) {
            val user = db.securityDao().findUserById(userId)
            require(user != null && user.isActive && user.role == "ADMIN" && AccessControl.has(user, AppPermission.USERS)) {
                tr("إعداد الربط يحتاج مديرًا مخولًا")
            }
            check(licenseAllowed()) { tr("المنيو غير متاح لربط أجهزة جديدة ضمن الاشتراك الحالي") }
        }
    }

    // An empty cart clears both the session and the cart text, so the next item starts a new
    // session. For unitPrice, a fresh CartItem is built from the same product, choices, promotion
    // and sale price without passing the quantity, and its total is sent.
    @Synchronized
    fun publishCart(items: List<CartItem>, total: Long) {
        if (items.isEmpty()) {
            displaySession = ""
            cashierCart = "{}"
            return
        }
        // The session id is created lazily on the first non-empty cart and kept until the cart
        // empties.
        if (displaySession.isEmpty()) displaySession = UUID.randomUUID().toString()
        cashierCart =
            JSONObject()
                .put("session", displaySession)
                .put("total", total)
                .put("quantityMilli", items.sumOf { it.quantityMilli })
                .put(
                    "items",
                    JSONArray(
                        items.map { item ->
                            JSONObject()
                                .put("id", item.product.id)
                                .put("key", item.key)
                                .put("name", item.product.nameAr)
                                .put("nameEn", item.product.nameEn.orEmpty())
                                .put("quantityMilli", item.quantityMilli)
                                .put("unitPrice", CartItem(item.product, choices = item.choices, promotion = item.promotion, saleUnitPriceMinor = item.saleUnitPriceMinor).calculation.total.minor)
                                .put("total", item.calculation.total.minor)
                                .put("notes", item.receiptNotes.orEmpty())
                                .put("category", item.product.categoryId.orEmpty())
                        },
                    ),
                )
                .toString()
    }

    // Built on each /control poll for one device hash. It carries reset and display requests, the
    // device's mode and permissions, appearance and the catalog hash, letting the device decide
    // when to fetch /catalog. It also lists the device's orders with their status, and board data
    // for board-control and STATUS devices. The cashier cart is included only when customer
    // display is enabled for that device.
    fun deviceControl(device: String): JSONObject =
        JSONObject()
            .put("reset", store.resetVersion(device))
            .put("customerDisplay", store.customerDisplay(device))
            .put("cashierCartPinned", store.cashierCartPinned(device))
            .put("keepScreenOn", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("menu_keep_screen_on", false))
            .put("updatesAllowed", CashierUpdateReception.allowed(context))
            .put("wireMin", 2)
            .put("wireMax", 2)
            .put("appVersion", "1.2.62")
            .put("displayRequest", displayRequests[device] ?: "")
            .put("appearance", screenAppearance())
            .put("mode", store.deviceMode(device))
            .put("searchAllowed", store.searchAllowed(device))
            .put("notesAllowed", store.notesAllowed(device))
            .put("diningLocations", JSONArray(diningLocations()))
            .put("serviceTypes", JSONObject(serviceTypesJson().ifBlank { "{}" }))
            .put("cashierCart", if (store.customerDisplay(device)) JSONObject(cashierCart) else JSONObject())
            .put("catalog", currentCatalog().first)
            .put(
                "orders",
                JSONArray(
                    store.deviceOrders(device).map { (localId, deviceStatus) ->
                        JSONObject().put("id", localId).put("status", deviceStatus).also { order ->
                            store.existing(localId, device)?.let { saved ->
                                order
                                    .put("receiptNumber", saved.optInt("receiptNumber"))
                                    .put("receiptShift", saved.optString("receiptShift"))
                            }
                            // Only transferred orders have an invoice; the lookup by sourceOrderId
                            // adds the shift order number and the board status from the first
                            // matching invoice row.
                            if (deviceStatus == "TRANSFERRED") {
                                db.openHelper.readableDatabase.query("SELECT id,shiftOrderNumber FROM sales_invoices WHERE sourceOrderId=?", arrayOf<Any>(localId)).use { invoice ->
                                    if (invoice.moveToFirst()) {
                                        order.put("number", invoice.getInt(1))
                                        store.boardStatus(invoice.getString(0))?.let { boardStatus -> order.put("boardStatus", boardStatus) }
                                    }
                                }
                            }
                        }
                    },
                ),
            )
            .put(
                "labels",
                noticeLabels(context),
            )
            .put(
                "boardHeader",
                JSONObject()
                    .put("visible", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("board_show_header", true))
                    .put("command", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("board_header_command", "")),
            )
            .also { control ->
                if (store.boardControl(device) && store.hasBoardDevice()) {
                    // Staff-side board rows include the invoice id so the device can post status
                    // changes back through /board; they are sent only when this device controls
                    // the board and a status board is paired.
                    control.put(
                        "staffBoard",
                        JSONArray(store.board(boardMinutes(context)).map { row ->
                            JSONObject().put("id", row.getString("id")).put("number", row.getInt("number")).put("status", row.getString("status")).put("tag", row.optString("tag"))
                        }),
                    )
                }
            }
            .also { control ->
                if (store.deviceMode(device) == "STATUS") {
                    // Display settings for STATUS devices, defaulting to promos on, ORDERS split
                    // and sound on when the keys are absent.
                    control.put("boardPromo", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("board_promo", true))
                    control.put("boardSplit", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("board_split", "ORDERS") ?: "ORDERS")
                    control.put("boardSound", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("board_sound", true))
                }
            }
            .also { control ->
                if (store.deviceMode(device) == "STATUS") {
                    // The public board list omits invoice ids and carries only number, status and
                    // tag.
                    control.put(
                        "board",
                        JSONArray(
                            store.board(boardMinutes(context))
                                .map { row ->
                                    JSONObject().put("number", row.getInt("number")).put("status", row.getString("status")).put("tag", row.optString("tag"))
                                },
                        ),
                    )
                }
            }

    // Does nothing without a paired status board. The window starts at the later of board_since
    // and one hour ago; board_since set ten minutes ago gives a ten-minute window, while three
    // hours ago gives the last 60 minutes. Only invoices with a positive shift order number are
    // scanned, oldest first.
    fun syncBoard() {
        if (!store.hasBoardDevice()) return
        // 60 * 60_000 is 3,600,000 ms, one hour.
        val minimum = maxOf(context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getLong("board_since", 0L), System.currentTimeMillis() - 60 * 60_000)
        val known = store.boardIds()
        db.openHelper.readableDatabase.query(
            "SELECT i.id, i.shiftOrderNumber, i.status, COALESCE(s.number, '') FROM sales_invoices i LEFT JOIN cash_shifts s ON s.id = i.shiftId WHERE i.invoiceDateUtc>=? AND i.shiftOrderNumber>0 ORDER BY i.invoiceDateUtc",
            arrayOf(minimum),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is the invoice id, 1 the shift order number, 2 the status and 3 the
                // shift number or an empty string when no shift matches.
                val id = cursor.getString(0)
                // Completed invoices are added once; an id already on the board is not re-added,
                // so its board status is kept.
                if (cursor.getString(2) == "COMPLETED" && id !in known) {
                    // The shift number is stored without its "SH-" prefix; "SH-12" becomes "12".
                    store.boardAdd(id, cursor.getInt(1), cursor.getString(3).removePrefix("SH-"))
                }
                // A refund removes the invoice from the board only if it was added earlier.
                if (cursor.getString(2) == "REFUNDED" && id in known) {
                    store.boardRemove(id)
                }
            }
        }
    }

    fun boardRows(): List<JSONObject> {
        return store.board(boardMinutes(context))
    }

    fun boardSet(id: String, status: String) {
        store.boardSet(id, status)
    }

    // Only flips the flag, so callbacks stay cheap and the cost of a rebuild falls on the next
    // reader.
    fun markCatalogChanged() {
        catalogDirty = true
    }

    // The cache is used only while it is clean, present and the current time is before
    // catalogNextChange. The flag is cleared before building, so a change during the build sets it
    // again and the next call rebuilds. A failed build restores the flag and rethrows.
    @Synchronized
    private fun currentCatalog(): Pair<String, JSONObject> {
        val cached = catalogCache
        if (!catalogDirty && cached != null && System.currentTimeMillis() < catalogNextChange) return cached
        catalogDirty = false
        val fresh =
            try {
                buildCatalog()
            } catch (error: Exception) {
                catalogDirty = true
                throw error
            }
        val encoded = fresh.toString()
        // The first element is the hash of the encoded JSON, which deviceControl sends as the
        // catalog version.
        return (store.hash(encoded) to fresh).also { catalogCache = it }
    }

    // Updates one stored order and recounts NEW orders for pendingCount.
    fun mark(id: String, value: String) {
        store.status(id, value)
        pendingCount.value = store.orders().count { it.optString("status") == "NEW" }
    }

    // Requires a running server, and a replacement target must still be paired. Each call voids
    // any prepared pairing and attempt count. It makes a ten-digit code valid for 120,000 ms, two
    // minutes. The proof is derived from the code, a fresh 16-byte salt and the TLS certificate
    // fingerprint. pairingEnableMenu is reset here, so pairingInvitation sets it after this call.
    @Synchronized
    fun pairingCode(replaceDevice: String? = null): String {
        check(server != null) { tr("شغّل اتصال المنيو أولًا") }
        replaceDevice?.let { id ->
            require(store.devices().any { it.optString("id") == id }) { tr("الجهاز المحدد لم يعد مرتبطًا") }
        }
        pairingReplacement = replaceDevice
        preparedPair = null
        pairingEnableMenu = false
        val random = SecureRandom()
        pin = buildString { repeat(10) { append(random.nextInt(10)) } }
        expires = pairingNow() + 120_000
        attempts = 0
        val salt = ByteArray(16).also(SecureRandom()::nextBytes).let(PairingProof::hex)
        pairingProof =
            JSONObject()
                .put("salt", salt)
                .put("proof", PairingProof.hex(PairingProof.derive(pin, salt, MenuTls.fingerprint())))
        return pin
    }

    // Available only while a code is open; the proof is copied through its string form, tagged
    // with pairCommit and wrapped by MenuWireProtocol.advertise.
    @Synchronized
    private fun proof(): JSONObject {
        require(pairingNow() < expires && pin.isNotEmpty()) { tr("أنشئ رمز ربط جديدًا من الكاشير") }
        return MenuWireProtocol.advertise(
            JSONObject(pairingProof.toString()).put("pairCommit", 1),
            "1.2.62",
        )
    }

    // One-step pairing. Because && short-circuits, an expired or empty code fails without spending
    // an attempt. Otherwise attempts counts up, and values 0 through 7 pass, so the ninth check
    // fails even with the right code. A wrong code also spends an attempt.
    @Synchronized
    private fun pair(body: JSONObject): JSONObject {
        require(pairingNow() < expires && pin.isNotEmpty() && attempts++ < 8) {
            tr("انتهى رمز الربط؛ اطلب رمزًا جديدًا")
        }
        require(body.optString("pin") == pin) { tr("رمز الربط غير صحيح") }
        MenuWireProtocol.requirePeer(body, false)
        // Refused while a prepared pairing waits, and when a replacement is requested, so
        // replacements go through prepare and commit.
        require(preparedPair == null) {
            tr("الرمز قيد إكمال الاقتران؛ أكمل الجهاز الأول أو أنشئ رمزًا جديدًا")
        }
        require(pairingReplacement == null) {
            tr("حدّث المنيو أو شاشة الطلبات لاستكمال ربط جهاز مكان جهاز آخر بأمان")
        }
        // 32 random bytes written as 64 lowercase hex characters; this token becomes the device's
        // bearer credential.
        val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        // Only an exact "STATUS" becomes a status board; any other or missing kind is stored as
        // MENU.
        val kind = if (body.optString("kind") == "STATUS") "STATUS" else "MENU"
        // Checked before adding the device, so board_since is stamped only when the first status
        // board joins and the board then starts empty of older invoices.
        val ownerlessStatusBoard = !store.hasBoardDevice()
        store.addDeviceWithinLimit(token, body.optString("name", tr("منيو")), kind, menuDeviceLimit())
        if (body.optString("kind") == "STATUS") {
            if (ownerlessStatusBoard) {
                context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("board_since", System.currentTimeMillis())
                    .apply()
            }
            // Devices are addressed by the hash of their token everywhere after pairing.
            store.setDeviceMode(store.hash(token), "STATUS")
        }
        if (pairingEnableMenu) MenuVisibility.enable(context, true)
        MenuVisibility.paired = true
        // Clearing the code makes it single-use.
        pin = ""
        expires = 0L
        return JSONObject().put("token", token).put("fingerprint", MenuTls.fingerprint())
    }

    // The admin check suspends outside the lock. Creating the code, deciding pairingEnableMenu and
    // reading expires then happen under the monitor, so the QR carries the expiry of exactly this
    // code.
    internal suspend fun pairingInvitation(userId: String, host: String, replaceDevice: String? = null): MenuPairingQr {
        requirePairingAdmin(userId)
        return synchronized(this) {
            val invitationPin = pairingCode(replaceDevice)
            pairingEnableMenu = store.deviceCount() == 0
            MenuPairingQr(host, connectionPort(), invitationPin, MenuTls.fingerprint(), expires)
        }
    }

    // Cancels only when the invitation still matches the current code and expiry, so closing an
    // older QR cannot discard a newer one.
    @Synchronized
    internal fun cancelPairingInvitation(invitation: MenuPairingQr) {
        if (pin == invitation.pin && expires == invitation.expiresAt) {
            pin = ""
            expires = 0L
            preparedPair = null
            pairingReplacement = null
            pairingEnableMenu = false
        }
    }

    // First step of two-step pairing. The order of checks is license, then expiry, which spends no
    // attempt, then the counted pin check. pairAttempt must parse as a UUID, kind must be MENU or
    // STATUS, and the name is cut to 60 characters.
    @Synchronized
    private fun preparePair(body: JSONObject): JSONObject {
        check(licenseAllowed()) { tr("انتهى الاشتراك؛ لا يمكن ربط أجهزة جديدة حتى التجديد.") }
        require(pairingNow() < expires && pin.isNotEmpty()) { tr("انتهى رمز الربط؛ اطلب رمزًا جديدًا") }
        require(attempts++ < 8 && body.optString("pin") == pin) { tr("رمز الربط غير صحيح أو تجاوز المحاولات") }
        MenuWireProtocol.requirePeer(body, false)
        val attempt = body.getString("pairAttempt").also { UUID.fromString(it) }
        val kind = body.optString("kind", "MENU").also { require(it in setOf("MENU", "STATUS")) }
        val name = body.optString("name", tr("منيو")).take(60)
        // A repeated prepare with the same attempt, kind and name returns the same token, so a
        // retry after a lost response succeeds; any different request is refused until commit or a
        // new code.
        preparedPair?.let { prepared ->
            require(prepared.attempt == attempt && prepared.kind == kind && prepared.name == name) {
                tr("رمز الربط قيد الاستخدام؛ أكمل الجهاز الأول أو أنشئ رمزًا جديدًا")
            }
            return JSONObject().put("token", prepared.token).put("fingerprint", MenuTls.fingerprint())
        }
        val limit = menuDeviceLimit()
        val active = store.deviceCount()
        // A pending replacement frees one slot. With a limit of 3 and 3 active devices, a plain
        // pairing fails because 3 < 3 is false. A replacement passes because 2 < 3.
        require(limit == null || active - (if (pairingReplacement == null) 0 else 1) < limit) {
            tr("اكتمل حد الأجهزة المرتبطة؛ اختر من الكاشير جهازًا لفك ارتباطه ومتابعة الربط")
        }
        val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        // The replacement, expiry and enableMenu flag are captured now, so commit uses the values
        // that were valid when the token was issued.
        preparedPair = PreparedPair(attempt, token, name, kind, pairingReplacement, expires, pairingEnableMenu)
        return JSONObject().put("token", token).put("fingerprint", MenuTls.fingerprint())
    }

    // The token comes from the Authorization header. A token that is already paired returns ok at
    // once, so a repeated commit after success does not fail.
    @Synchronized
    private fun commitPair(token: String, body: JSONObject): JSONObject {
        if (store.allowed(token)) return JSONObject().put("ok", true).put("fingerprint", MenuTls.fingerprint())
        check(licenseAllowed()) { tr("انتهى الاشتراك؛ لا يمكن ربط أجهزة جديدة حتى التجديد.") }
        val prepared = preparedPair
        require(prepared != null) { tr("انتهت محاولة الربط؛ أنشئ رمزًا جديدًا من الكاشير") }
        // Commit must come before the prepared expiry, name the same pairAttempt and present the
        // token issued by prepare, compared by their store hashes.
        require(pairingNow() < prepared.expiresAt && prepared.attempt == body.optString("pairAttempt") && store.hash(token) == store.hash(prepared.token)) {
            tr("محاولة الربط غير صالحة أو انتهت")
        }
        val ownerlessStatusBoard = !store.hasBoardDevice()
        // Passing the replacement lets the store swap out the chosen device while applying the
        // limit.
        store.addDeviceWithinLimit(prepared.token, prepared.name, prepared.kind, menuDeviceLimit(), prepared.replacement)
        if (prepared.kind == "STATUS" && ownerlessStatusBoard) {
            context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit()
                .putLong("board_since", System.currentTimeMillis())
                .apply()
        }
        if (prepared.enableMenu) MenuVisibility.enable(context, true)
        MenuVisibility.paired = true
        // All pairing state is cleared, so the code and prepared token cannot be used again.
        preparedPair = null
        pin = ""
        expires = 0L
        pairingReplacement = null
        pairingEnableMenu = false
        return JSONObject().put("ok", true).put("fingerprint", MenuTls.fingerprint())
    }

    // Needs followUpAllowed and returns quietly if already running. A failed bind closes the
    // unbound socket before rethrowing. Accepted connections are limited to TLS 1.2. The pool has
    // four threads and a queue of 32 connections, and anything beyond that is closed at once.
    @Synchronized
    fun start(port: Int = 8787) {
        check(followUpAllowed()) { "يلزم تفعيل الكاشير قبل تشغيل الاتصال المحلي" }
        if (server != null) return
        val socket =
            (MenuTls.context().serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress(port))
            } catch (error: Exception) {
                close()
                throw error
            }
            enabledProtocols = arrayOf("TLSv1.2")
            }
        server = socket
        val executor =
            ThreadPoolExecutor(
                4,
                4,
                30L,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(32),
            )
        pool = executor
        // The pending count is refreshed here because orders may have been stored while the server
        // was down.
        pendingCount.value = store.orders().count { it.optString("status") == "NEW" }
        status.value = tr("متصل • المنفذ {0}", socket.localPort)
        Thread(
            {
                // The loop ends when stop closes the socket; accept then throws, and the status is
                // not overwritten because the socket is already closed.
                while (!socket.isClosed) {
                    try {
                        val client = socket.accept()
                        try {
                            // عند امتلاء الطابور يُغلق الاتصال مباشرة.
                            executor.execute { client.use(::handle) }
                        } catch (_: RejectedExecutionException) {
                            client.close()
                        }
                    } catch (_: Exception) {
                        if (!socket.isClosed) status.value = tr("تعذر استقبال اتصال؛ أعد تشغيل الربط")
                    }
                }
            },
            "smco-menu-listener",
        ).start()
    }

    // Closing the server ends the listener loop, and shutdownNow interrupts running handlers.
    // Expiry is left as is, but the empty code alone makes proof, pair and preparePair fail.
    @Synchronized
    fun stop() {
        server?.close()
        server = null
        pool?.shutdownNow()
        pool = null
        pin = ""
        preparedPair = null
        pairingReplacement = null
        pairingEnableMenu = false
        status.value = tr("متوقف")
    }

    // Always asks the device to show the customer display.
    @Synchronized
    fun requestDisplay(device: String): String = setDisplay(device, true)

    // Flips the device's current customer-display setting.
    @Synchronized
    fun toggleDisplay(device: String): String = setDisplay(device, !store.customerDisplay(device))

    // The device must be paired. If the setting does not change and a request is still pending,
    // the same request id is returned, so repeated taps do not create new requests. Otherwise the
    // old reply is dropped and a new id is published for /control; callers poll displayResult with
    // it.
    @Synchronized
    fun setDisplay(device: String, enabled: Boolean): String {
        require(store.devices().any { it.getString("id") == device }) { tr("الجهاز غير مرتبط أو تم فصله") }
        val unchanged = store.customerDisplay(device) == enabled
        store.setCustomerDisplay(device, enabled)
        if (unchanged) displayRequests[device]?.let { return it }
        displayReplies.remove(device)
        return UUID.randomUUID().toString().also { displayRequests[device] = it }
    }

    // Null until the device confirms exactly this request.
    fun displayResult(device: String, request: String): String? =
        displayReplies[device]?.takeIf { it.first == request }?.second

    /** تأكيد يحمل نسخة الأمر وليس ساعة الجهاز؛ فلا يمكن لساعة خاطئة تجاوز مسح لاحق. */
    fun resetResult(device: String, version: Long): String? =
        resetReplies[device]?.takeIf { it.first == version }?.second

    // The reset acknowledgement is always recorded. A reply is kept only when it matches the
    // current reset version and reports CLEARED or EMPTY, so a late acknowledgement of an older
    // reset cannot answer a newer one.
    @Synchronized
    fun acknowledgeControl(device: String, body: JSONObject) {
        val version = body.getLong("reset")
        store.acknowledgeReset(device, version)
        if (version == store.resetVersion(device) && body.optString("resetResult") in setOf("CLEARED", "EMPTY")) {
            resetReplies[device] = version to body.getString("resetResult")
        }
        val request = body.optString("displayRequest")
        // Accepted display results follow the current setting: SHOWN or EMPTY when enabled, HIDDEN
        // when disabled.
        val expected = if (store.customerDisplay(device)) setOf("SHOWN", "EMPTY") else setOf("HIDDEN")
        if (request.isNotEmpty() && displayRequests[device] == request && body.optString("displayResult") in expected) {
            displayReplies[device] = request to body.getString("displayResult")
            // The two-argument remove deletes the pending request only while it still maps to this
            // id.
            displayRequests.remove(device, request)
        }
    }

    // A new reset is requested only when the previous one was acknowledged, so clicks while a
    // reset is pending reuse the same version. The returned version is what resetResult expects.
    @Synchronized
    fun clearDeviceCart(device: String): Long {
        val found = store.devices().firstOrNull { it.getString("id") == device } ?: error(tr("الجهاز غير مرتبط أو تم فصله"))
        if (found.getLong("reset") == found.getLong("acknowledged")) store.requestReset(device)
        return store.resetVersion(device)
    }

    // Serves one HTTP/1.1 request per connection; the listener closes the socket afterwards
    // through use. The TLS handshake runs on the first read, so handshake failures land in the
    // catch below.
    private fun handle(client: Socket) {
        try {
            check(followUpAllowed()) { "الكاشير غير مفعل" }
            // يُقبل العملاء من الشبكة المحلية فقط.
            val source = client.inetAddress
            require(source.isSiteLocalAddress || source.isLoopbackAddress || source.isLinkLocalAddress)
            // Each blocking read gives up after five seconds.
            client.soTimeout = 5_000
            val input = client.getInputStream()
            val headerBytes = 16 * 1024
            var read = 0
            // Reads one byte at a time, drops CR and ends a line at LF. The counter spans the
            // request line and all headers, 16 KiB in total. End of stream before LF fails the
            // request.
            fun headerLine(): String {
                val line = java.io.ByteArrayOutputStream()
                while (true) {
                    val value = input.read()
                    read += 1
                    require(value >= 0 && read <= headerBytes)
                    when (value) {
                        '\n'.code -> return line.toString(Charsets.US_ASCII.name())
                        '\r'.code -> Unit
                        else -> line.write(value)
                    }
                }
            }
            val requestLine = headerLine().split(" ")
            // Exactly three space-separated parts are required, as in "GET /control HTTP/1.1".
            require(requestLine.size == 3 && requestLine[2] == "HTTP/1.1")
            // Header names are lower-cased, repeats are rejected and an empty line ends the block.
            val headers = linkedMapOf<String, String>()
            while (true) {
                val line = headerLine()
                if (line.isEmpty()) break
                require(':' in line)
                val name = line.substringBefore(":").lowercase()
                require(name !in headers)
                headers[name] = line.substringAfter(":").trim()
            }
            require("transfer-encoding" !in headers) // Content-Length إجباري؛ لا يوجد محلل chunked.
            // A non-numeric length throws NumberFormatException and becomes a 400 response; a
            // missing header means an empty body.
            val length = headers["content-length"]?.toInt() ?: 0
            require(length in 0..64 * 1024)
            val bytes = ByteArray(length)
            // Blocks until the declared number of bytes arrives, up to 64 KiB, or fails on timeout
            // or end of stream.
            java.io.DataInputStream(input).readFully(bytes)
            // The query string is ignored for routing.
            val path = requestLine[1].substringBefore("?")
            val data = if (length == 0) JSONObject() else JSONObject(bytes.toString(Charsets.UTF_8))
            // The four pairing routes need no token. Every other route requires a Bearer token the
            // store accepts, and handlers receive the hash of that token as the device id.
            val payload =
                when {
                    requestLine[0] == "GET" && path == "/pair-proof" -> proof().toString()
                    requestLine[0] == "POST" && path == "/pair/prepare" ->
                        preparePair(data).toString()
                    requestLine[0] == "POST" && path == "/pair/commit" ->
                        commitPair(headers["authorization"]?.removePrefix("Bearer ").orEmpty(), data).toString()
                    requestLine[0] == "POST" && path == "/pair" -> {
                        check(licenseAllowed()) { tr("انتهى الاشتراك؛ لا يمكن ربط أجهزة جديدة حتى التجديد.") }
                        pair(data).toString()
                    }
                    else -> {
                        val token = headers["authorization"]?.removePrefix("Bearer ").orEmpty()
                        require(store.allowed(token)) { tr("الجهاز غير مرتبط أو تم فصله") }
                        when {
                            requestLine[0] == "GET" && path == "/control" -> deviceControl(store.hash(token)).toString()
                            requestLine[0] == "POST" && path == "/control/ack" -> {
                                acknowledgeControl(store.hash(token), data)
                                JSONObject().put("ok", true).toString()
                            }
                            requestLine[0] == "GET" && path == "/catalog" -> catalog().toString()
                            requestLine[0] == "POST" && path == "/orders" -> receive(data, store.hash(token)).toString()
                            // Image routes write their own response and return, so the JSON
                            // response below is skipped.
                            requestLine[0] == "GET" && path == "/logo" -> {
                                respond(client, 200, "image/png", logo())
                                return
                            }
                            requestLine[0] == "POST" && path == "/board" -> {
                                store.advanceBoard(store.hash(token), data.getString("id"), data.getString("status"))
                                JSONObject().put("ok", true).toString()
                            }
                            requestLine[0] == "GET" && path.startsWith("/category-image/") -> {
                                val parts = path.split("/")
                                // Only /category-image/<id> with letters, digits, underscore or
                                // hyphen in the id is served.
                                require(parts.size == 3 && parts[2].matches(Regex("[A-Za-z0-9_-]+")))
                                respond(client, 200, "image/jpeg", categoryPhoto(parts[2]))
                                return
                            }
                            requestLine[0] == "GET" && path.startsWith("/image/") -> {
                                val parts = path.split("/")
                                // Splitting "/image/p1/0" gives "", "image", "p1" and "0", four
                                // parts. A non-numeric index throws and becomes 400.
                                require(parts.size == 4)
                                respond(client, 200, "image/jpeg", photo(parts[2], parts[3].toInt()))
                                return
                            }
                            else -> error(tr("مسار غير متاح"))
                        }
                    }
                }
            respond(client, 200, "application/json; charset=utf-8", payload.toByteArray(Charsets.UTF_8))
        } catch (error: Exception) {
            // Any exception becomes a 400 with its message cut to 150 characters; only TLS
            // failures are logged.
            if (error is SSLException) Log.w("MenuTLS", "Local TLS handshake failed", error)
            // Writing the error may fail on a broken socket, so that failure is ignored.
            runCatching {
                respond(client, 400, "application/json; charset=utf-8", JSONObject().put("error", error.message?.take(150) ?: tr("تعذر الطلب")).toString().toByteArray(Charsets.UTF_8))
            }
        }
    }

    // Writes status line, headers and body in one go. Connection: close matches the
    // one-request-per-socket handling, and Cache-Control: no-store stops caching of tokens and
    // control state.
    private fun respond(client: Socket, code: Int, mime: String, bytes: ByteArray) {
        val output = client.getOutputStream()
        val reason = if (code == 200) "OK" else "Bad Request"
        output.write(
            "HTTP/1.1 $code $reason\r\nContent-Type: $mime\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n".toByteArray(Charsets.UTF_8),
        )
        output.write(bytes)
        output.flush()
    }

    // Reads in 8 KiB chunks and fails as soon as the total would pass the maximum, so at most one
    // chunk beyond the limit is ever read.
    private fun bounded(input: InputStream, maximum: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val length = input.read(chunk)
            if (length < 0) break
            require(buffer.size() + length <= maximum) { tr("الملف كبير جدًا") }
            buffer.write(chunk, 0, length)
        }
        return buffer.toByteArray()
    }

    // Uses runBlocking because it runs on a pool thread. The file is read up to 12 MiB and its
    // size decoded first. The sample doubles until the longer side fits 512 px; 3000 px gives
    // 1500, 750 and then 375 at sample 8. Unreadable data leaves bounds at -1, and the second
    // decode returns null and fails.
    private fun logo(): ByteArray = runBlocking {
        val uri = db.settingsDao().getCompanyProfile()?.logoUri
            ?: error(tr("لا يوجد شعار"))
        val source = context.contentResolver.openInputStream(Uri.parse(uri))?.use { bounded(it, 12 * 1024 * 1024) }
            ?: throw IllegalArgumentException(tr("الشعار غير متاح"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error(tr("صورة غير صالحة"))
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            bitmap.recycle()
            output.toByteArray()
        }
    }

    // The product must be active, not deleted and visible. index selects from the same list
    // images() returns for the catalog, and asset URIs are opened from the app's assets.
    private fun photo(id: String, index: Int): ByteArray = runBlocking {
        val product = db.catalogDao().findProduct(id) ?: error(tr("صنف غير موجود"))
        require(product.isActive && !product.isDeleted && store.options(id).optBoolean("visible", true))
        val stored = images(id, product.imageUri).getOrNull(index) ?: error(tr("صورة غير موجودة"))
        val input =
            when {
                stored.startsWith("file:///android_asset/") ->
                    context.assets.open(stored.removePrefix("file:///android_asset/"))
                else ->
                    context.contentResolver.openInputStream(Uri.parse(stored))
                        ?: error(tr("صورة غير متاحة"))
            }
        val source = input.use { bounded(it, 12 * 1024 * 1024) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Both sides must be 1 to 30,000 px, which also rejects data the decoder could not read.
        require(bounds.outWidth in 1..30_000 && bounds.outHeight in 1..30_000)
        var sample = 1
        // The longer side is capped at 1024 px; a 4000 x 3000 photo decodes at sample 4 to 1000 x
        // 750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        val bitmap =
            BitmapFactory.decodeByteArray(
                source,
                0,
                source.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: error(tr("صورة غير صالحة"))
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            bitmap.recycle()
            output.toByteArray()
        }
    }

    // Only active, for-sale categories with an owned background file are served, read raw up to 2
    // MiB without decoding.
    internal fun categoryPhoto(id: String): ByteArray = runBlocking {
        val category = db.catalogDao().getCategories().find { it.id == id && it.isActive && it.forSale }
            ?: error(tr("قسم غير متاح"))
        val file =
            CategoryBackgrounds.ownedFile(context, category.menuBackground)
                ?: error(tr("خلفية غير متاحة"))
        file.inputStream().use { bounded(it, 2 * 1024 * 1024) }
    }

    fun catalog(): JSONObject = currentCatalog().second

    // The theme key drives style, color scheme and header base alike, defaulting to "slate"; the
    // header color defaults to following the theme.
    private fun screenAppearance(): JSONObject {
        val preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        val style = ScreenStyle.normalize(preferences.getString("theme", "slate") ?: "slate")
        val scheme = completePosColorScheme(preferences.getString("theme", "slate") ?: "slate")
        val header =
            HeaderPreferences.backgroundFor(
                posHeaderBase(preferences.getString("theme", "slate") ?: "slate"),
                preferences.getString("header_color", "THEME") ?: "THEME",
            )
        return ScreenAppearance.encode(scheme, header, style)
            .put("menuDesign", MenuDesign.read(preferences.getString("menu_design", "SYSTEM")).code)
    }

    // Takes the first emission of each observed flow. Categories not for sale are dropped along
    // with their products, and products without a category are kept. catalogNextChange is set as a
    // side effect, which is safe to rely on because currentCatalog calls this under the monitor.
    private fun buildCatalog(): JSONObject = runBlocking {
        val categories = db.catalogDao().observeCategories().first()
        val notForSale = categories.filterNot { it.forSale }.map { it.id }.toSet()
        val categoryList = categories.filter { it.forSale }
        val products = db.catalogDao().observeProducts().first().filter { it.categoryId !in notForSale }
        val company = db.settingsDao().getCompanyProfile()
        val promotions = db.programsDao().enabledPromotions()
        val pricingNow = System.currentTimeMillis()
        catalogNextChange = OfferPricing.nextChange(promotions.map { it.offer() }, pricingNow) ?: Long.MAX_VALUE
        val preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        val theme = preferences.getString("theme", "slate") ?: "slate"
        val header =
            HeaderPreferences.backgroundFor(
                posHeaderBase(theme),
                preferences.getString("header_color", "THEME") ?: "THEME",
            ).toArgb()
        JSONObject()
            .put("menuDesign", MenuDesign.read(preferences.getString("menu_design", "SYSTEM")).code)
            .put("vatIncluded", db.settingsDao().getTaxConfig()?.isEnabled == true)
            .put("autoReset", preferences.getBoolean("menu_auto_reset", true))
            .put("idleSeconds", preferences.getInt("menu_idle_seconds", 180).coerceIn(60, 900))
            .put("autoReturn", preferences.getBoolean("menu_auto_return", true))
            .put("showCategories", preferences.getBoolean("menu_show_categories", true))
            .put("hideHeaderWhenConnected", preferences.getBoolean("menu_hide_header_connected", false))
            .put("compactCategoryHeaders", preferences.getBoolean("menu_compact_category_banners", false))
            .put("showPromoPrice", preferences.getBoolean("board_promo_price", true))
            .put("showPromoName", preferences.getBoolean("board_promo_name", true))
            .put("showPromoBilingual", preferences.getBoolean("board_promo_bilingual", false))
            .put("name", company?.companyName?.takeIf { it.isNotBlank() }.orEmpty())
            .put("logo", company?.logoUri?.let(store::hash).orEmpty())
            .put("headerColor", header)
            .put(
                "categories",
                JSONArray(
                    categoryList.map { category ->
                        JSONObject()
                            .put("id", category.id)
                            .put("name", category.nameAr)
                            .put("nameEn", category.nameEn.orEmpty())
                            .put("icon", category.iconKey)
                            .put("colorArgb", category.colorArgb)
                            .put("background", MenuCategoryArt.portable(category.menuBackground))
                            .put(
                                "backgroundRevision",
                                CategoryBackgrounds.ownedFile(context, category.menuBackground)
                                    ?.let { file -> store.hash("${file.name}${file.length()}${file.lastModified()}") }
                                    .orEmpty(),
                            )
                    },
                ),
            )
            .put(
                "products",
                JSONArray(
                    products
                        .filter { store.options(it.id).optBoolean("visible", true) }
                        .map { product ->
                            val options = store.options(product.id)
                            // The number of images and the promo indices refer to this list, which
                            // /image indexes into.
                            val productImages = images(product.id, product.imageUri)
                            val advertisedPromoImages = menuPromotionImageUris(options, productImages).toSet()
                            JSONObject()
                                .put("id", product.id)
                                .put("name", product.nameAr)
                                .put("nameEn", product.nameEn.orEmpty())
                                .put("category", product.categoryId.orEmpty())
                                .put("price", CartItem(product).calculation.total.minor)
                                .put("basePrice", product.salePriceMinor)
                                .put("offers", OfferCodec.encode(promotions.filter { it.matches(product) }.mapNotNull { OfferPricing.catalogWindow(it.offer(), pricingNow) }))
                                .put("taxRate", if (product.isTaxable) product.taxRateBasisPoints else 0)
                                .put("includesTax", product.priceIncludesTax)
                                .put("options", JSONArray(ProductOptions.encode(ProductOptions.decode(product.optionsJson), false)))
                                .put("description", options.optString("description"))
                                .put("imageRevision", store.hash("${productImages.joinToString("|")}${options.optLong("updatedAt")}"))
                                .put("available", options.optBoolean("available", true))
                                .put("promo", options.optBoolean("promo", false))
                                .put("images", productImages.size)
                                .put(
                                    "promoImageIndices",
                                    JSONArray(productImages.mapIndexedNotNull { index, uri -> index.takeIf { uri in advertisedPromoImages } }),
                                )
                        },
                ),
            )
    }

    // Empty when no company profile row exists; deviceControl turns a blank value into an empty
    // object.
    internal fun serviceTypesJson(): String = db.openHelper.readableDatabase.query("SELECT serviceTypesJson FROM company_profile LIMIT 1").use { if (it.moveToFirst()) it.getString(0) else "" }

    // One location per line, trimmed, with blanks and duplicates removed and at most the first 100
    // kept.
    internal fun diningLocations(): List<String> =
        db.openHelper.readableDatabase.query("SELECT diningLocations FROM company_profile LIMIT 1").use {
            if (it.moveToFirst()) {
                it
                    .getString(0)
                    .lineSequence()
                    .map { location -> location.trim() }
                    .filter { location -> location.isNotEmpty() }
                    .distinct()
                    .take(100)
                    .toList()
            } else {
                emptyList()
            }
        }

    // Order intake runs under the monitor, so orders are received one at a time and never overlap
    // pairing or display changes.
    @Synchronized
    fun receive(body: JSONObject, device: String): JSONObject = runBlocking { receiveMenuOrder(body, device) }

    // The stored image list wins; when it is empty the product's imageUri is the only image, and
    // with neither the list is empty.
    private fun images(id: String, fallback: String?): List<String> {
        val values = store.options(id).optJSONArray("images") ?: JSONArray()
        val list = (0 until values.length()).map(values::getString)
        return list.ifEmpty { listOfNotNull(fallback) }
    }

    // Snapshot taken by preparePair and checked by commitPair.
    private data class PreparedPair(
        val attempt: String,
        val token: String,
        val name: String,
        val kind: String,
        val replacement: String?,
        val expiresAt: Long,
        val enableMenu: Boolean,
    )
}
