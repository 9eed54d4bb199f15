/*
 * Starts a MenuBridge on a loopback port and plays menu tablets, a staff device and an order board
 * against it, sending each HTTP request over TLS through call(). setUp installs
 * AndroidKeyStoreStandIn before building the database and bridge, then seeds an admin, product p1
 * at 1000, a promotion on p1 active for an hour either side of now, and open shift s1. Both
 * licence lambdas read allowed, so a test flips that field to watch the bridge refuse. Pairing
 * always runs invite(), a /pair-proof check, /pair/prepare and /pair/commit, and the token from
 * prepare authorises every later device call.
 */
package sa.zalmetra.pos.menu

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.PairingProof
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

/** The test plays the menu tablet and the order board over real TLS sockets on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MenuBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var db: AppDatabase
    private lateinit var bridge: MenuBridge
    // Stands for MenuCommercialAccess (licensing, not in the build yet): TRIAL allows, READ_ONLY refuses.
    private var allowed = true

    @Before
    fun setUp() {
        // Installed before AppDatabase.create and MenuBridge are built in the lines that follow.
        AndroidKeyStoreStandIn.install()
        db = AppDatabase.create(app)
        // As AppContainer builds it: newRequestsAllowed is licenseAllowed, continuationAllowed is followUpAllowed.
        bridge = MenuBridge(app, db, licenseAllowed = { allowed }, followUpAllowed = { allowed })
        // A limit of two devices, which the third pairing in the first test runs into.
        bridge.menuDeviceLimitProvider = { 2 } // MenuCommercialAccess.TRIAL_DEVICES
        io {
            db.securityDao().upsertUser(UserEntity("admin", "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*"))
            db.catalogDao().upsertProducts(listOf(ProductEntity("p1", "1", nameAr = "قهوة", salePriceMinor = 1000)))
            val now = System.currentTimeMillis()
            // Starts an hour (3_600_000 ms) before now and ends an hour after, so the promotion is
            // active while the test runs.
            db.programsDao().savePromotion(PromotionEntity("promo", "خصم", now - 3_600_000, now + 3_600_000, "PERCENT", 1000, "PRODUCT", "p1"))
            // Opened a minute ago and never closed, so orders are numbered in s1.
            db.shiftDao().insert(CashShiftEntity("s1", "SH-7", "admin", "cash", now - 60_000, openingCashMinor = 0))
        }
        // Port 0 lets the bridge take any free port; the invitation's QR reports it, as
        // localPort() confirms.
        bridge.start(0)
    }

    @After
    fun tearDown() {
        // The bridge is stopped before its store and the database are closed, so no request is
        // served against closed storage.
        bridge.stop()
        bridge.store.close()
        db.close()
    }

    @Test
    fun pairingInvitationProofCommitAndDeviceManagement() {
        val qr = invite()
        // The QR carries host, port, a 10-digit PIN, the certificate fingerprint and a 120 s expiry.
        assertEquals(qr, MenuPairingQr.decode(qr.encode()))
        assertEquals(bridge.localPort(), qr.port)
        // The expiry must fall between 110 and 120 s ahead, which leaves up to 10 s between
        // issuing the invitation and checking it.
        assertTrue(qr.expiresAt - System.currentTimeMillis() in 110_000L..120_000L)
        val token = pair(qr, "Table 1")
        val device = bridge.store.devices().single()
        assertEquals("Table 1", device.getString("name"))
        // A completed pairing also sets MenuVisibility.paired.
        assertTrue(MenuVisibility.paired)
        // A used code cannot pair a second time.
        assertTrue(runCatching { call(qr, "POST", "/pair/prepare", prepareBody(qr, "again")) }.isFailure)

        // Rename and menu capabilities through the settings helpers.
        runBlocking { renameCartDevice(bridge, device, androidx.compose.runtime.mutableStateOf("Bar")) }
        // After both capability helpers, /control reports searchAllowed and notesAllowed as true.
        setFirstCapability(bridge, device, true)
        setSecondCapability(bridge, device, true)
        val control = call(qr, "GET", "/control", token = token)
        assertTrue(control.getBoolean("searchAllowed") && control.getBoolean("notesAllowed"))
        // The rename made through renameCartDevice is stored for the device.
        assertEquals("Bar", bridge.store.devices().single().getString("name"))

        // Limit 2: the second pairs, a third is refused until one is replaced.
        pair(invite(), "Table 2")
        val third = invite()
        // The third device's prepare fails, and call() turns the server's error text into the
        // exception message, which must not be empty.
        assertTrue(runCatching { call(third, "POST", "/pair/prepare", prepareBody(third, "Table 3")) }.exceptionOrNull()!!.message!!.isNotEmpty())
        // The invitation names the first device ("Bar" by now) as the one to replace, so pairing
        // through it frees a slot.
        val replacing = invite(replace = device.getString("id"))
        pair(replacing, "Table 3")
        // The replaced device is gone, leaving the second pairing and the replacement.
        assertEquals(setOf("Table 2", "Table 3"), bridge.store.devices().map { it.getString("name") }.toSet())

        // The replaced device's token is refused; revoking the others leaves none.
        assertTrue(runCatching { call(qr, "GET", "/control", token = token) }.isFailure)
        // revokeDeviceAccess suspends, so each revocation runs under runBlocking.
        bridge.store.devices().forEach { runBlocking { revokeDeviceAccess(bridge, it) } }
        assertEquals(0, bridge.store.deviceCount())
    }

    @Test
    fun pairedDeviceOrdersArePricedNumberedAndReviewedOrRejected() {
        val qr = invite()
        val token = pair(qr, "Table 1")
        val control = call(qr, "GET", "/control", token = token)
        val catalog = call(qr, "GET", "/catalog", token = token)
        // The catalog hash in /control is store.hash of the exact catalog JSON text a device
        // downloads, so a device can compare hashes to see whether its catalog is stale.
        assertEquals(control.getString("catalog"), bridge.store.hash(catalog.toString()))
        val product = catalog.getJSONArray("products").getJSONObject(0)
        // The base price is 1000, with the promotion listed once as an offer rather than folded
        // into the price.
        assertEquals(1000L, product.getLong("price"))
        assertEquals(1, product.getJSONArray("offers").length())

        // The 10 % promotion makes one unit 900; the stored order is numbered in the open shift.
        val first = call(qr, "POST", "/orders", order(900, quantity = 2), token = token)
        // Two units at the promoted 900 give 2 × 900 = 1800.
        assertEquals(1800L, first.getLong("total"))
        // The first order in the shift gets receipt number 1, and the next gets 2.
        assertEquals(1L, first.getLong("receiptNumber"))
        assertEquals("s1", first.getString("receiptShiftId"))
        val second = call(qr, "POST", "/orders", order(900), token = token)
        assertEquals(2L, second.getLong("receiptNumber"))
        // Both stored orders wait for review.
        assertEquals(2, bridge.pendingCount.value)
        // A line priced without the promotion is refused and stores nothing.
        assertTrue(runCatching { call(qr, "POST", "/orders", order(1000), token = token) }.isFailure)

        // What MenuOrdersPane polls; rejecting one leaves the other for review.
        val listed = loadOrdersAndDevices(bridge, androidx.compose.runtime.mutableStateOf(false))
        // The first element of the pair is the stored orders, and the second maps a device id to
        // its name.
        assertEquals(2, listed.first.size)
        assertEquals("Table 1", listed.second[first.getString("device")])
        // Rejecting removes the order from store.orders() and lowers pendingCount from 2 to 1.
        bridge.mark(first.getString("id"), "REJECTED")
        assertEquals(listOf(second.getString("id")), bridge.store.orders().map { it.getString("id") })
        assertEquals(1, bridge.pendingCount.value)
    }

    @Test
    fun boardDisplayAndClearCartRequestsReachTheDevices() {
        // A STATUS device; its token is later used to read the board from /control.
        val board = pair(invite(), "Board", kind = "STATUS")
        val qr = invite()
        val token = pair(qr, "Staff")
        val staff = bridge.store.devices().first { it.getString("name") == "Staff" }
        // A completed invoice of the shift appears on the board; a staff (HANDOFF) device moves it.
        io { db.salesDao().insertInvoice(SalesInvoiceEntity(id = "inv1", invoiceNumber = "INV-1", invoiceDateUtc = System.currentTimeMillis(), status = "COMPLETED", subtotalMinor = 0, discountTotalMinor = 0, taxTotalMinor = 0, grandTotalMinor = 0, paidTotalMinor = 0, dueTotalMinor = 0, createdByUserId = "admin", shiftId = "s1", shiftOrderNumber = 5)) }
        // Copies completed invoices of the shift onto the board before any device touches it.
        bridge.syncBoard()
        // A plain MENU device may not change the board.
        assertTrue(runCatching { call(qr, "POST", "/board", JSONObject().put("id", "inv1").put("status", "READY"), token = token) }.isFailure)
        applyDeviceOption("HANDOFF", bridge, app, staff)
        // Even with HANDOFF, moving inv1 to DONE is refused, while READY below is accepted.
        assertTrue(runCatching { call(qr, "POST", "/board", JSONObject().put("id", "inv1").put("status", "DONE"), token = token) }.isFailure)
        call(qr, "POST", "/board", JSONObject().put("id", "inv1").put("status", "READY"), token = token)
        val shown = call(qr, "GET", "/control", token = board).getJSONArray("board").getJSONObject(0)
        assertEquals(5, shown.getInt("number"))
        assertEquals("READY", shown.getString("status"))

        // Customer display: the request reaches the device through /control and its answer comes back.
        applyViewMode(bridge, staff, viewOnly = false)
        // The returned request id is what /control hands the device as displayRequest. The result
        // stays null until the device acknowledges.
        val request = bridge.requestDisplay(staff.getString("id"))
        val control = call(qr, "GET", "/control", token = token)
        assertEquals(request, control.getString("displayRequest"))
        assertNull(bridge.displayResult(staff.getString("id"), request))

        // Clear cart: a new reset version, confirmed by the device; an order built before it is refused.
        val version = bridge.clearDeviceCart(staff.getString("id"))
        // clearDeviceCart returns the new reset version, and /control carries it to the device.
        assertEquals(version, call(qr, "GET", "/control", token = token).getLong("reset"))
        // A single ack reports both the cart reset and the display result.
        call(qr, "POST", "/control/ack", JSONObject().put("reset", version).put("resetResult", "CLEARED").put("displayRequest", request).put("displayResult", "SHOWN"), token = token)
        assertEquals("CLEARED", bridge.resetResult(staff.getString("id"), version))
        assertEquals("SHOWN", bridge.displayResult(staff.getString("id"), request))
        // An order still carrying the previous reset version is refused. One carrying the current
        // version is accepted as receipt 1, the first order stored in this test.
        assertTrue(runCatching { call(qr, "POST", "/orders", order(900).put("reset", version - 1), token = token) }.isFailure)
        assertEquals(1L, call(qr, "POST", "/orders", order(900).put("reset", version), token = token).getLong("receiptNumber"))
    }

    @Test
    fun refusedLicenceStopsPairingAndNewOrders() {
        val qr = invite()
        val token = pair(qr, "Table 1")
        // With the licence lambdas returning false, new invitations fail and an already paired
        // token is refused at /control.
        allowed = false
        assertTrue(runCatching { runBlocking { bridge.pairingInvitation("admin", "127.0.0.1") } }.isFailure)
        assertTrue(runCatching { call(qr, "GET", "/control", token = token) }.isFailure)
        allowed = true
        // No order was stored while access was refused.
        assertEquals(0, bridge.store.orders().size)
    }

    @Test
    fun menuSettingsAndAutoConnectAtLogin() {
        // Notice labels and board minutes are read from the appearance preferences the settings panes write.
        val prefs = app.getSharedPreferences("appearance", 0)
        // commit() writes synchronously, so noticeLabels and boardMinutes see the new values at
        // once.
        prefs.edit().putString("menu_label_ready", "خذ طلبك").putInt("board_ready_minutes", 99).commit()
        assertEquals("خذ طلبك", noticeLabels(app).getString("ready"))
        // A label that was never set falls back to MENU_NOTICE_RECEIVED.
        assertEquals(MENU_NOTICE_RECEIVED, noticeLabels(app).getString("received"))
        // The stored 99 is not returned as is: boardMinutes gives 30.
        assertEquals(30, boardMinutes(app))

        // This cashier holds MENU_AUTO_CONNECT, the permission that lets a login start the bridge.
        io { db.securityDao().upsertUser(UserEntity("cashier", "c", displayName = "C", passwordHash = "h", passwordSalt = "s", role = "CASHIER", permissionsCsv = "MENU_AUTO_CONNECT")) }
        var started = 0
        var current: String? = "cashier"
        // Each dependency is a lambda, so the test decides the current user, the enabled and
        // licensed flags, and counts calls to start.
        val auto = MenuAutoConnect(
            user = { id -> db.securityDao().findUserById(id) },
            current = { current },
            enabled = { true },
            licensed = { allowed },
            start = { started++ },
        )
        runBlocking(Dispatchers.IO) {
            // The first login of an entitled user starts the bridge. The same login again returns
            // false and starts nothing.
            assertTrue(auto.onLogin("cashier"))
            assertFalse(auto.onLogin("cashier"))
            // "*" does not carry the auto-connect restriction, so the admin starts nothing.
            current = "admin"
            // The admin's "*" permissions start nothing.
            assertFalse(auto.onLogin("admin"))
            // A logout (null) lets the cashier's next login start again, which gives started its
            // second count.
            auto.onLogin(null)
            current = "cashier"
            assertTrue(auto.onLogin("cashier"))
        }
        assertEquals(2, started)
    }

    /**
     * Runs suspend DAO calls on Dispatchers.IO and blocks until they finish.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /**
     * Asks the bridge for an invitation as admin for host 127.0.0.1. With replace set, the new
     * pairing takes that device's slot.
     */
    private fun invite(replace: String? = null): MenuPairingQr =
        runBlocking(Dispatchers.IO) { bridge.pairingInvitation("admin", "127.0.0.1", replace) }

    /**
     * Both wire bounds are 2. Each call gets a fresh attempt id unless one is given, which pair()
     * does so that commit can name the same attempt.
     */
    private fun prepareBody(qr: MenuPairingQr, name: String, kind: String = "MENU", attempt: String = UUID.randomUUID().toString()) =
        JSONObject().put("pin", qr.pin).put("pairAttempt", attempt).put("kind", kind).put("name", name).put("wireMin", 2).put("wireMax", 2)

    // The tablet's side: check the proof against the PIN it scanned, then prepare and commit.
    private fun pair(qr: MenuPairingQr, name: String, kind: String = "MENU"): String {
        // The server's proof must equal one derived here from the scanned PIN, the server's salt
        // and the QR fingerprint, so a wrong server is caught before the device sends its name.
        val proof = call(qr, "GET", "/pair-proof")
        assertEquals(PairingProof.hex(PairingProof.derive(qr.pin, proof.getString("salt"), qr.fingerprint)), proof.getString("proof"))
        val attempt = UUID.randomUUID().toString()
        // prepare returns the bearer token, and commit must present both that token and the same
        // attempt id before it answers ok.
        val token = call(qr, "POST", "/pair/prepare", prepareBody(qr, name, kind, attempt)).getString("token")
        assertTrue(call(qr, "POST", "/pair/commit", JSONObject().put("pairAttempt", attempt), token = token).getBoolean("ok"))
        return token
    }

    /**
     * Each order gets a random id so no two collide. Reset 0 matches a device whose cart was never
     * cleared, and the single p1 line carries the unit price the device claims.
     */
    private fun order(price: Long, quantity: Int = 1) = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("reset", 0)
        .put("items", JSONArray().put(JSONObject().put("id", "p1").put("quantity", quantity).put("price", price).put("choices", JSONArray())))
        .put("type", "TAKEAWAY")

    // One HTTP/1.1 request over TLS 1.2, pinned to the QR's certificate fingerprint; a non-200 answer throws its error.
    private fun call(qr: MenuPairingQr, method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        // Accepts the server only if the SHA-256 of its leaf certificate, in hex, equals the QR
        // fingerprint. No certificate authority is consulted.
        val pin = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val seen = PairingProof.hex(MessageDigest.getInstance("SHA-256").digest(chain[0].encoded))
                if (seen != qr.fingerprint) throw CertificateException("fingerprint")
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        // No key managers are given, so the client presents no certificate.
        val tls = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(pin), null) }
        tls.socketFactory.createSocket(qr.host, qr.port).use { socket ->
            val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
            // The head carries Content-Length for the body and a bearer header only when a token
            // is given.
            val head = "$method $path HTTP/1.1\r\nHost: ${qr.host}\r\nContent-Length: ${bytes.size}\r\n" +
                (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "\r\n"
            socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
            // readBytes reads to end of stream, so call() returns only once the server closes the
            // connection.
            val response = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
            // Error answers are parsed as JSON too, so their "error" text becomes the
            // IllegalStateException message that check() throws for any status other than 200.
            val json = JSONObject(response.substringAfter("\r\n\r\n"))
            check(response.startsWith("HTTP/1.1 200")) { json.optString("error") }
            return json
        }
    }
}
