package sa.zalmetra.pos.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import telegram.standin.BotApiStandIn
import sa.zalmetra.pos.security.AppPermission

// The report screens as the management screen shows them, on the app's own container and database.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class ReportsPanesTest {
    private fun sheets(file: File) = ZipFile(file).use { zip -> zip.entries().toList().map { it.name }.filter { it.startsWith("xl/worksheets/") } }

    @Test
    fun reportCenterCountsTheDaysSale() {
        val viewModel = signedInAdmin()
        val total = viewModel.sellTwoTeas()
        val pane = ReportScreen { val state by viewModel.managementState.collectAsState(); ReportsPane(state, viewModel = viewModel) }
        pane.text("عدد الفواتير: 1")
        // Gross and net sales both show the sale's total; the best sellers list the tea.
        waitOnScreen("gross and net sales") { pane.texts().count { it == total.format() } >= 2 }
        pane.containing("شاي")
    }

    @Test
    fun dailyClosingIsSentAgainFromItsDetails() {
        val viewModel = signedInAdmin()
        val total = viewModel.sellTwoTeas()
        viewModel.closeShift(total.minor, null, 0, 0, false)
        waitOnScreen("the closed shift") { viewModel.managementState.value.shifts.any { it.status == "CLOSED" } }
        // Delivery over Telegram, set up after the closing, with the device online.
        val telegram = BotApiStandIn("123:abc")
        System.setProperty("sa.zalmetra.pos.telegram.api", telegram.url)
        goOnline()
        runBlocking(Dispatchers.IO) {
            reportsContainer.database.settingsDao().upsertClosingReportConfig(
                ClosingReportConfigEntity(isEnabled = true, channel = "TELEGRAM", telegramBotToken = "123:abc", telegramChatId = "42"))
        }
        try {
            val pane = ReportScreen {
                val state by viewModel.managementState.collectAsState()
                ClosingHistoryPane(state, viewModel::resendClosingReport, print = viewModel::printClosingReport)
            }
            pane.text("عدد الإقفالات: 1")
            pane.tap("عرض")
            pane.tap("إعادة إرسال التقرير")
            waitOnScreen("the report on Telegram") { telegram.messagesTo("42").isNotEmpty() }
            assertTrue(telegram.messagesTo("42").single().contains(total.format().filter { it.isDigit() || it == '.' }))
        } finally {
            telegram.close()
            System.clearProperty("sa.zalmetra.pos.telegram.api")
        }
    }

    @Test
    fun taxReconciliationExportsTheLoadedPack() {
        val viewModel = signedInAdmin()
        val total = viewModel.sellTwoTeas()
        val file = File.createTempFile("tax", ".xlsx")
        val pane = ReportScreen { TaxReconciliationPane(viewModel::taxReconciliation) { viewModel.checkFinancialOverviewAccess(true) } }
        pane.tap("عرض المطابقة")
        pane.text("المبيعات شاملة الضريبة")
        assertTrue(total.format() in pane.texts())
        pane.tap("تصدير Excel")
        pane.chooseDocument(file)
        pane.text("تم حفظ التقرير")
        assertEquals(7, sheets(file).size)
    }

    @Test
    fun menuReportExportsItsRows() {
        val viewModel = signedInAdmin()
        val file = File.createTempFile("menu", ".xlsx")
        val pane = ReportScreen {
            val state by viewModel.managementState.collectAsState()
            MenuSourceReportsPane(state, { viewModel.hasPermission(AppPermission.REPORTS) }, viewModel::authorizeReportExport)
        }
        pane.tap("تصدير XLSX")
        pane.chooseDocument(file)
        waitOnScreen("the workbook") { file.length() > 0 }
        assertTrue(sheets(file).isNotEmpty())
    }
}
