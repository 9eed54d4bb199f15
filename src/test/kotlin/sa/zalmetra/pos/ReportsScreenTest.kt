/*
 * Exercises the report, closing, voucher and e-invoicing sections, each reached with Screen.open
 * from a signed-in admin, most after sellTwoTeas has left one cash invoice. Numbers are checked by
 * formatting the stored grand total with Money and looking for that string among the screen's
 * texts. Exports go to temporary files, and workbooks are checked by counting their worksheet
 * entries. Network-facing tests start local printer and Telegram servers, point the app at them
 * and register each in closing so they are shut after the test.
 */
package sa.zalmetra.pos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.ui.ManagementSection
import sa.zalmetra.stubs.TcpPrinterStandIn
import telegram.standin.BotApiStandIn

// The report and e-invoicing sections of a cashier's tablet, opened from the drawer.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ReportsScreenTest {
    /**
     * Things a test opens (servers, a system property reset) are added here and closed after the
     * test in the order they were added.
     */
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() = closing.forEach { it.close() }

    /**
     * Runs a suspend block on the IO dispatcher and blocks until it returns, so a test can read or
     * write the database between screen steps.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** The first admin opens a shift and sells two teas of 5.75 in cash; returns the total shown. */
    private fun Screen.sellTwoTeas(): String {
        firstAdmin()
        openShiftWithTea("0")
        tap("شاي")
        tap("شاي")
        tap(tag("pay-cash"))
        text("تم حفظ الفاتورة")
        tap("فاتورة جديدة")
        // single() fails unless the sale left exactly one recent invoice; its grand total (two
        // teas at 5.75 gives 1150 minor units) is formatted so callers can match it against screen
        // text.
        return Money(io { container.repository.recentInvoices.first().single() }.grandTotalMinor).format()
    }

    /**
     * An xlsx is a zip, so counting entries under xl/worksheets/ counts the parts stored in that
     * folder, which the export tests compare with fixed numbers.
     */
    private fun sheets(file: File) = ZipFile(file).use { zip -> zip.entries().toList().map { it.name }.filter { it.startsWith("xl/worksheets/") } }

    @Test
    fun theReportCenterShowsAndExportsTheDaysSaleAndThePurchaseAndFinancialReviewsAreMade() {
        val screen = Screen.launch()
        val total = screen.sellTwoTeas()
        screen.open("التقارير العامة")
        screen.text("عدد الفواتير")
        // Gross and net sales, and the admin's staff row, show the total; the best sellers list the tea.
        screen.until("gross and net sales") { screen.texts().count { it == total } >= 2 }
        screen.text("إجمالي المبيعات: $total")
        screen.text("ربح الفترة الإجمالي")
        assertTrue(screen.texts().any { "شاي" in it })
        screen.text("سندات القبض")
        val file = File.createTempFile("center", ".xlsx")
        screen.tap("تصدير Excel")
        screen.chooseDocument(file)
        // The workbook is only known to be written once the chosen file has bytes, so the test
        // waits on its length rather than on a message.
        screen.until("the workbook") { file.length() > 0 }
        assertEquals(3, sheets(file).size)

        screen.open("المراجعة المالية والأرصدة")
        screen.tap("إعداد التقرير")
        screen.text("الأرصدة المالية الحالية")
        // The financial review must list the day's cash sale total among its balances.
        assertTrue(total in screen.texts())
        screen.open("المشتريات ومرتجعاتها")
        screen.text("تقرير المشتريات والمرتجعات")
        screen.tap("إعداد التقرير")
        screen.find(what = "the period") { screen.texts().any { it.startsWith("الفترة: ") } }
    }

    @Test
    fun taxReconciliationShowsAndExportsThePeriod() {
        val screen = Screen.launch()
        val total = screen.sellTwoTeas()
        screen.open("مطابقة المبيعات والمشتريات والضريبة")
        screen.tap("عرض المطابقة")
        screen.text("المبيعات شاملة الضريبة")
        assertTrue(total in screen.texts())
        val file = File.createTempFile("tax", ".xlsx")
        screen.tap("تصدير Excel")
        screen.chooseDocument(file)
        screen.text("تم حفظ التقرير")
        // The tax reconciliation workbook holds seven worksheet entries, against three for the
        // report centre's export.
        assertEquals(7, sheets(file).size)
    }

    @Test
    fun theMenuReportIsExported() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.open("تقارير طلبات المنيو والموظفين")
        val file = File.createTempFile("menu", ".xlsx")
        screen.tap("تصدير XLSX")
        screen.chooseDocument(file)
        screen.until("the workbook") { file.length() > 0 }
        assertTrue(sheets(file).isNotEmpty())
    }

    @Test
    fun aDailyClosingIsPrintedAndSentAgainFromItsHistory() {
        // The printer server is registered for closing before anything else, so it is shut even if
        // a later step fails.
        val printer = TcpPrinterStandIn().also { closing += it }
        val screen = Screen.launch()
        val total = screen.sellTwoTeas()
        screen.tap(screen.tag("header-shift"))
        screen.tap("تأكيد")
        // single() also requires that the test's one shift is the one that closed.
        screen.until("the closed shift") { io { screen.container.database.shiftDao().observeShifts().first() }.single().status == "CLOSED" }
        // A cashier printer and delivery over Telegram, set up after the closing, with the device online.
        val telegram = BotApiStandIn("123:abc").also { closing += it }
        System.setProperty("sa.zalmetra.pos.telegram.api", telegram.url)
        // The property is cleared after the test so later tests in the same JVM do not send to a
        // closed server.
        closing += AutoCloseable { System.clearProperty("sa.zalmetra.pos.telegram.api") }
        online()
        io {
            // A cashier printer on the loopback address at the server's port, so Print reaches the
            // TcpPrinterStandIn.
            screen.container.database.printingDao().upsertPrinter(PrinterEntity("cashier", "Front", "CASHIER", "TCP", "127.0.0.1", printer.port))
            screen.container.database.settingsDao().upsertClosingReportConfig(
                ClosingReportConfigEntity(isEnabled = true, channel = "TELEGRAM", telegramBotToken = "123:abc", telegramChatId = "42"))
        }
        screen.open("تقارير الإقفالات اليومية")
        screen.text("عدد الإقفالات: 1")
        screen.tap("Print")
        // requireNotNull fails the test if no print job arrived.
        assertTrue(requireNotNull(printer.nextJob()).isNotEmpty())
        screen.tap("عرض")
        screen.tap("إعادة إرسال التقرير")
        screen.until("the report on Telegram") { telegram.messagesTo("42").isNotEmpty() }
        // Only digits and the point of the shown total are kept, so a total shown as 11.50 with
        // any grouping or currency mark must appear as 11.50 in the message.
        assertTrue(telegram.messagesTo("42").single().contains(total.filter { it.isDigit() || it == '.' }))
    }

    @Test
    fun aVoucherIsListedInTheVoucherReports() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.open("الحسابات")
        screen.tap("الصندوق الرئيسي")
        screen.type(screen.field("المبلغ"), "50")
        screen.type(screen.field("البيان"), "إيداع رأس مال")
        screen.tap("حفظ السند")
        // The voucher list must be non-empty in the database before its report is opened.
        screen.until("the voucher") { io { screen.container.database.financeDao().observeVouchers().first() }.isNotEmpty() }
        screen.open("تقارير السندات والتحويلات")
        screen.text("إيداع رأس مال")
        // The 50 typed as the amount is 5,000 minor units, so the summary must start with a count
        // of one and contain Money(5_000)'s formatted text.
        screen.find(what = "the count and sum") { n -> screen.texts().any { it.startsWith("عدد السندات 1 •") && Money(5_000).format() in it } }
    }

    @Test
    fun aTrialDeviceGetsTheLicenceNoticeInTheEInvoicingSetup() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.open("الفوترة الإلكترونية")
        screen.text("التجربة المجانية للمبيعات العادية فقط. إعداد ضريبة القيمة المضافة مستقل؛ الفوترة الإلكترونية تحتاج تفعيل الترخيص.")
        assertFalse(screen.has("حفظ التجهيز فقط"))
        // A missing fiscal row counts as NORMAL too, so the check holds whether or not the row was
        // ever written.
        assertEquals("NORMAL", io { screen.container.database.fiscalDao().get()?.activeMode ?: "NORMAL" })
    }

    // A trial device has no e-invoicing unit (a phase-two unit is fiscal history, which ends the
    // trial: ArchiveScreenTest sends such a queue): the monitor counts an empty queue in NORMAL mode.
    @Test
    fun theMonitorShowsTheEmptyQueueRefreshesAndExportsItsReport() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.open("متابعة الفوترة الإلكترونية")
        screen.text("0 فاتورة في الطابور")
        screen.text("الوضع: NORMAL")
        screen.tap("توقيع وإرسال المعلّق الآن")
        screen.tap("تحديث")
        // Neither the send nor the refresh moves an empty trial device out of NORMAL mode.
        screen.text("الوضع: NORMAL")
        val file = File.createTempFile("fiscal", ".json")
        screen.tap("تصدير تقرير الفوترة للدعم")
        screen.chooseDocument(file)
        // Without an e-invoicing unit the support report is refused, and nothing is written.
        screen.text("لا توجد وحدة فوترة")
        // Zero bytes shows the chosen file was opened by no writer or left empty.
        assertEquals(0L, file.length())
    }

    /** The device on a validated network, as the senders check before they send. */
    private fun online() {
        val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        // Replaces the active network's capabilities with one that has both INTERNET and VALIDATED
        // set.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }
}
