/*
 * Builds a MenuSourceReport for one sale that came from a menu order and was refunded within the
 * same period, and checks that its total nets to zero. It then reads the exported workbook back
 * with unzipParts to check the sheet name and the detail rows.
 */
package sa.zalmetra.pos.reporting

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.UserEntity

/** Reads the parts of an exported .xlsx file back by name. */
internal fun unzipParts(bytes: ByteArray): Map<String, String> = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().toString(Charsets.UTF_8) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReportExportTest {
    @Test
    fun menuSourceReportIsExportedAsWorkbook() {
        // Sold at 150 and refunded at 250, both inside the period from 100 to 300 that is passed
        // to build.
        val sale = SalesInvoiceEntity(
            id = "i1", invoiceNumber = "INV-1", invoiceDateUtc = 150, sourceOrderId = "o1", status = "REFUNDED",
            subtotalMinor = 1000, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150,
            paidTotalMinor = 1150, dueTotalMinor = 0, refundedAtUtc = 250, createdByUserId = "u1",
        )
        // Keyed by the order id o1, which the sale's sourceOrderId points to.
        val source = MenuSourceReport.Source("o1", "MENU", "d1", "Tablet", 7)
        val users = listOf(UserEntity(id = "u1", username = "sara", displayName = "Sara", role = "CASHIER", permissionsCsv = "", passwordHash = "", passwordSalt = ""))
        // Takes the sales, the sources by order id, the users, then the period start and end.
        val result = MenuSourceReport.build(listOf(sale), mapOf("o1" to source), users, 100, 300)
        // A sale and its refund in the same period net to zero.
        assertEquals(0L, MenuSourceReport.total(result.rows))
        val parts = unzipParts(ReportWorkbook.encode(MenuSourceReport.workbook(result.rows, "a", "b", "")))
        assertTrue(parts.getValue("xl/workbook.xml").contains("name=\"الطلبات المعتمدة\""))
        val detail = parts.getValue("xl/worksheets/sheet2.xml")
        // The refund is written as a numeric cell of -11.50, the 1150 grand total negated, with
        // style 2.
        assertTrue(detail.contains("<c s=\"2\"><v>-11.50</v></c>"))
        // The creator u1 is shown by the display name taken from the users list.
        assertTrue(detail.contains(">Sara</t>"))
        // Counts bare <row> tags only, so rows written with attributes would not be matched.
        assertEquals(3, Regex("<row>").findAll(detail).count())
    }
}
