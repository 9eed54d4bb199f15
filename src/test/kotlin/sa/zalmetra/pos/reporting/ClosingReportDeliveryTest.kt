/*
 * Drives ClosingReportService against the BotApiStandIn server and an app database seeded with one
 * closed shift and its sale; the service reads the server's URL from a system property.
 * Robolectric's connectivity shadow decides whether the service sees a validated network. When
 * offline, a report is stored as a WAITING delivery row and a scheduler job is registered, and a
 * later retryPending pass sends it. Refused sends, a changed chat, settings test messages and the
 * mail channel are covered too, where the mail channel opens a mailto draft on the main looper.
 * setUp must set the property and seed the database before any call, and tearDown clears it.
 */
package sa.zalmetra.pos.reporting

import android.app.Application
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.FinancialAccountEntity
import telegram.standin.BotApiStandIn

/** Runs [block] off the main thread while the test thread keeps the main looper turning (mail drafts start there). */
internal fun <T> onIoWithMainLooper(block: suspend () -> T): T {
    // The block runs on an IO thread, so the test thread stays free to turn the main looper.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    // Polls every 5 ms and idles the main looper each time; without this, work the block posts to
    // the main looper never runs and the loop spins forever.
    while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    // The job is already complete here, so await only returns its value or rethrows its failure.
    return runBlocking { job.await() }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClosingReportDeliveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // Room's multi-instance invalidation service has no binder under Robolectric; turning the
        // main looper (for the mail draft) would hand Room a null one.
        shadowOf(it).declareComponentUnbindable(ComponentName(it, "androidx.room.MultiInstanceInvalidationService"))
    }
    /**
     * JUnit builds a new instance per test method, so each test gets its own database and server.
     */
    private val db = AppDatabase.create(app)
    /**
     * The config below uses the same token, so sends succeed; the second test swaps in another
     * token to get a refusal.
     */
    private val telegram = BotApiStandIn("123:abc")
    /**
     * Expected and actual cash equal the seeded sale's grand total of 11500, which the report
     * prints as 115.00.
     */
    private val shift = CashShiftEntity(id = "sh1", number = "SH-7", userId = "u1", accountId = "cash", openedAtUtc = 1_000, closedAtUtc = 9_000,
        status = "CLOSED", openingCashMinor = 0, cashSalesMinor = 11500, expectedCashMinor = 11500, actualCashMinor = 11500, actualCardMinor = 0, actualTransferMinor = 0)
    /**
     * The chat id carries spaces, yet messages arrive under 42, so the service trims it before
     * sending.
     */
    private val config = ClosingReportConfigEntity(isEnabled = true, channel = "TELEGRAM", telegramBotToken = "123:abc", telegramChatId = " 42 ")

    @Before fun setUp() {
        // Set before any service is built or called, so every Bot API request goes to this server.
        System.setProperty("sa.zalmetra.pos.telegram.api", telegram.url)
        online(true)
        runBlocking(Dispatchers.IO) {
            db.securityDao().upsertUser(reportUser("u1", "*"))
            db.financeDao().upsertAccounts(listOf(FinancialAccountEntity("cash", "1", "Cash box", "CASH")))
            db.shiftDao().insert(shift)
            // The sale is dated 2000, inside the shift's window from 1000 to 9000, and is linked
            // to the shift by its shiftId.
            db.salesDao().insertInvoice(sale("a", 2_000, 11500, 1500, shift = "sh1"))
            db.settingsDao().upsertClosingReportConfig(config)
        }
    }

    /**
     * Clearing the property keeps later tests from sending to a closed server.
     */
    @After fun tearDown() { telegram.close(); db.close(); System.clearProperty("sa.zalmetra.pos.telegram.api") }

    private fun online(validated: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Only the VALIDATED capability is toggled; without it the capabilities are empty and the
        // service treats the device as offline.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Replaces the capabilities of the current active network, which is the one the service
        // asks about.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    // As AppContainer builds it: ClosingReportService(application, database) { telegramAccess.allowed() }.
    private fun service(allowed: Boolean = true) = ClosingReportService(app, db) { allowed }

    @Test
    fun closingReportWaitsOfflineForReportDeliveryJobThenGoesOutOverTelegram() {
        online(false)
        // While offline, deliver does not send anything and returns the waiting-status text
        // instead of the message.
        assertEquals("بانتظار الإنترنت", runBlocking(Dispatchers.IO) { service().deliver(shift, "Sara") })
        // Exactly one job, with that id, is scheduled for the retry.
        assertEquals(listOf(7341), app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id })
        assertEquals(listOf("WAITING"), runBlocking(Dispatchers.IO) { db.reportDeliveryDao().pending().map { it.status } })
        // The job's pass once the network is back.
        online(true)
        // The test calls retryPending itself, as the job would; a pass that leaves nothing waiting
        // returns false here, as it does in the next test.
        assertEquals(false, runBlocking(Dispatchers.IO) { service().retryPending(false) })
        // single() also fails if the report went out twice.
        val sent = telegram.messagesTo("42").single()
        // The text holds the shift number, the name passed to deliver, and 11500 minor units shown
        // as 115.00.
        assertTrue(sent.contains("SH-7") && sent.contains("Sara") && sent.contains("115.00"))
        // A sent report leaves the pending list.
        assertTrue(runBlocking(Dispatchers.IO) { db.reportDeliveryDao().pending() }.isEmpty())
    }

    @Test
    fun aRefusedSendKeepsTheReportForTheNextPassAndAChangedChatStopsIt() = runBlocking(Dispatchers.IO) {
        // A token the server does not know makes it refuse the send.
        db.settingsDao().upsertClosingReportConfig(config.copy(telegramBotToken = "999:wrong"))
        service().deliver(shift, "Sara")
        val waiting = db.reportDeliveryDao().pending().single()
        assertEquals("WAITING", waiting.status)
        // The refusal is recorded on the row as a non-blank error.
        assertTrue(waiting.error!!.isNotBlank())
        db.settingsDao().upsertClosingReportConfig(config)
        // With the right token restored, one pass sends the kept report exactly once.
        assertEquals(false, service().retryPending(false))
        assertEquals(1, telegram.messagesTo("42").size)
        // A report queued for one chat is not sent to another.
        online(false)
        // This report is queued offline for chat 42, and the chat is then changed to 43 before the
        // next pass.
        service().deliver(shift.copy(id = "sh2", number = "SH-8"), "Sara")
        db.settingsDao().upsertClosingReportConfig(config.copy(telegramChatId = "43"))
        online(true)
        service().retryPending(false)
        // The row is not sent but is marked CONFIG_CHANGED, and pending() still lists it.
        assertEquals(listOf("CONFIG_CHANGED"), db.reportDeliveryDao().pending().map { it.status })
        assertTrue(telegram.messagesTo("43").isEmpty())
        // A text queued again under that key goes to the new chat.
        assertTrue(service().enqueueText("sh2", "Acme • alert"))
        service().retryPending(false)
        assertEquals(listOf("Acme • alert"), telegram.messagesTo("43"))
    }

    @Test
    fun settingsTestMessageGoesToTheChatAndRefusesMail() = runBlocking(Dispatchers.IO) {
        // The settings test sends one message to the configured chat.
        service().test(config)
        assertTrue(telegram.messagesTo("42").single().startsWith("Acme"))
        // The email channel is rejected with IllegalArgumentException; the inner runBlocking is
        // needed because assertThrows takes a plain, non-suspending lambda.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { service().test(config.copy(channel = "EMAIL", emailAddress = "owner@shop.sa")) } }
        // Without the Telegram grant nothing is sent.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { service(allowed = false).test(config) } }
        // The server recorded exactly one send in all, so neither refusal reached Telegram.
        assertEquals(1, telegram.sent.size)
    }

    @Test
    fun mailReportOpensASendToDraft() {
        // Switches the stored config to the EMAIL channel with an address.
        runBlocking(Dispatchers.IO) { db.settingsDao().upsertClosingReportConfig(config.copy(channel = "EMAIL", emailAddress = "owner@shop.sa")) }
        // Runs through onIoWithMainLooper because the draft is started on the main looper, which
        // only advances while the test thread idles it.
        val message = onIoWithMainLooper { service().deliver(shift, "Sara") }
        // Robolectric records the started activity instead of launching it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto", intent.data!!.scheme)
        // The mail body is the same text that deliver returned.
        assertEquals(message, intent.getStringExtra(Intent.EXTRA_TEXT))
        // The mail path stores no delivery row.
        assertTrue(runBlocking(Dispatchers.IO) { db.reportDeliveryDao().pending() }.isEmpty())
    }
}
