/*
 * Runs TelegramQueries against the BotApiStandIn server and a database holding one product and one
 * recent sale; the server's URL goes into a system property as the server is built. A poll reads
 * queued messages and button callbacks, answers the configured chat from the database, and
 * confirms those updates so they are not answered again. Other chats get nothing. A grant lambda
 * and the telegramQueriesEnabled flag both gate polling, and parsePeriod turns command text into a
 * bounded date range ending by today.
 */
package sa.zalmetra.pos.reporting

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import java.time.DateTimeException
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.ProductEntity
import telegram.standin.BotApiStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelegramQueriesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.create(app)
    /**
     * Set in the field initializer, so the property is in place before any test body builds
     * TelegramQueries.
     */
    private val telegram = BotApiStandIn("123:abc").also { System.setProperty("sa.zalmetra.pos.telegram.api", it.url) }

    @After fun tearDown() { telegram.close(); db.close(); System.clearProperty("sa.zalmetra.pos.telegram.api") }

    // As AppContainer builds it: TelegramQueries(application, database) { telegramAccess.queriesAllowed() }.
    @Test
    fun ownerQueriesAndButtonsAreAnsweredFromTheDatabase() = runBlocking(Dispatchers.IO) {
        // The sale is dated one second before now, so it falls inside today.
        val now = System.currentTimeMillis()
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "tea", productNumber = "1", nameAr = "Tea", salePriceMinor = 5750)))
        db.salesDao().insertInvoice(sale("a", now - 1_000, 11500, 1500))
        db.salesDao().insertLines(listOf(saleLine("a", "tea", "Tea", 2000, 11500, 1000)))
        db.settingsDao().upsertClosingReportConfig(ClosingReportConfigEntity(telegramBotToken = "123:abc", telegramChatId = "42", telegramQueriesEnabled = true))
        // The lambda is the grant, and returning true allows queries.
        val queries = TelegramQueries(app, db) { true }
        // A new binding skips what was sent before and only offers the menu.
        telegram.queueMessage("42", "/sales today")
        // On the first poll for a new binding, the earlier sales command is skipped and one
        // message, the menu, is sent.
        queries.poll(0)
        assertEquals(1, telegram.messagesTo("42").size)
        telegram.queueMessage("42", "/sales today")
        telegram.queueCallback("42", "top:week")
        // Chat 99 is not the configured chat, so its command goes unanswered.
        telegram.queueMessage("99", "/balances")
        queries.poll(0)
        val answers = telegram.messagesTo("42")
        // The three messages are the menu, the sales answer and the top-sellers answer.
        assertEquals(3, answers.size)
        // The answer shows one invoice, with 11500 minor units shown as 115.00.
        assertTrue(answers[1].contains("عدد فواتير البيع: 1") && answers[1].contains("115.00"))
        // The week's top list shows Tea with 2000 thousandths as 2.
        assertTrue(answers[2].startsWith("📊 الأكثر مبيعًا") && answers[2].contains("1. Tea • 2 • "))
        // The button press is acknowledged exactly once.
        assertEquals(1, telegram.sent.count { it.method == "answerCallbackQuery" })
        assertTrue(telegram.messagesTo("99").isEmpty())
        // Answered updates are confirmed, so the next poll sends nothing again.
        queries.poll(0)
        assertEquals(3, telegram.messagesTo("42").size)
    }

    @Test
    fun queriesStayQuietWithoutTheGrantOrWhenSwitchedOff() = runBlocking(Dispatchers.IO) {
        db.settingsDao().upsertClosingReportConfig(ClosingReportConfigEntity(telegramBotToken = "123:abc", telegramChatId = "42", telegramQueriesEnabled = true))
        // With the grant refused, nothing is sent even though queries are enabled.
        TelegramQueries(app, db) { false }.poll(0)
        db.settingsDao().upsertClosingReportConfig(ClosingReportConfigEntity(telegramBotToken = "123:abc", telegramChatId = "42"))
        // With telegramQueriesEnabled left at its default, an allowed grant also sends nothing.
        TelegramQueries(app, db) { true }.poll(0)
        // The server's sent list has no entry from either case.
        assertTrue(telegram.sent.isEmpty())
    }

    @Test
    fun periodsAreBoundedToNinetyTwoDaysEndingByToday() {
        val today = LocalDate.of(2026, 10, 15)
        // A month query runs from the first day of today's month to today.
        assertEquals(LocalDate.of(2026, 10, 1) to today, TelegramQueries.parsePeriod("sales:month", today).second)
        // A range far longer than ninety-two days is refused.
        assertThrows(IllegalArgumentException::class.java) { TelegramQueries.parsePeriod("sales 2026-01-01 2026-06-30", today) }
        // An end date one day after today is refused.
        assertThrows(IllegalArgumentException::class.java) { TelegramQueries.parsePeriod("sales 2026-10-01 2026-10-16", today) }
        // An impossible month makes java.time throw DateTimeException rather than
        // IllegalArgumentException.
        assertThrows(DateTimeException::class.java) { TelegramQueries.parsePeriod("sales 2026-13-01 2026-10-01", today) }
    }
}
