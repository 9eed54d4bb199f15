/*
 * Holds the sale, sale-line and user fixtures that the other reporting tests also use, and checks
 * the period readers over the range from day to 2 * day. The seed puts an issued sale, a sale
 * refunded within the period, an older sale outside the period, one purchase and one expense
 * voucher into a fresh database. TaxReconciliationReader and FinancialOverviewReader are read for
 * user u1, first by value and then as ReportWorkbook output. Permission checks, the period limit,
 * and the staff and best-seller summaries from StaffSalesReport follow.
 */
package sa.zalmetra.pos.reporting

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.data.VoucherEntity

/**
 * Role is always ADMIN, so the clerk test shows that access follows permissionsCsv, where * grants
 * every report.
 */
internal fun reportUser(id: String, permissions: String) = UserEntity(id = id, username = id, displayName = "User $id", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = permissions)

/**
 * Status becomes REFUNDED only when refundedAt is given, and only then is the shift copied to
 * refundedShiftId; subtotal and paid equal the grand total, so nothing is due.
 */
internal fun sale(id: String, at: Long, grand: Long, tax: Long, user: String = "u1", refundedAt: Long? = null, shift: String? = null) = SalesInvoiceEntity(
    id = id, invoiceNumber = "S-$id", invoiceDateUtc = at, shiftId = shift, status = if (refundedAt == null) "COMPLETED" else "REFUNDED",
    subtotalMinor = grand, discountTotalMinor = 0, taxTotalMinor = tax, grandTotalMinor = grand, paidTotalMinor = grand, dueTotalMinor = 0,
    refundedAtUtc = refundedAt, refundedShiftId = refundedAt?.let { shift }, createdByUserId = user,
)

/**
 * Quantity is in thousandths, so 2000 is two units; unit price is set to the line total, tax is
 * zero, and unitCost feeds the profit.
 */
internal fun saleLine(invoice: String, product: String, name: String, quantityMilli: Long, total: Long, unitCost: Long) = SalesInvoiceLineEntity(
    id = "$invoice-$product", invoiceId = invoice, productId = product, productName = name, quantityMilli = quantityMilli,
    unitPriceMinor = total, unitCostMinor = unitCost, discountMinor = 0, taxRateBasisPoints = 1500, taxMinor = 0, lineTotalMinor = total,
)

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PeriodReportsTest {
    private val db = AppDatabase.create(ApplicationProvider.getApplicationContext<Context>())
    // One day in milliseconds; the reports cover the range from day to 2 * day.
    private val day = 86_400_000L

    @After fun close() = db.close()

    private suspend fun seed() {
        db.securityDao().upsertUser(reportUser("u1", "*"))
        // Sale a is issued at day + 10, and sale b is issued at day + 20 and refunded at day + 30.
        db.salesDao().insertInvoice(sale("a", day + 10, 11500, 1500))
        db.salesDao().insertInvoice(sale("b", day + 20, 2300, 300, refundedAt = day + 30))
        // Dated 10, this sale falls before the period.
        db.salesDao().insertInvoice(sale("old", 10, 9999, 999))
        // The purchase at day + 40 carries 600 of input tax and the supplier invoice number SUP-9
        // that the workbook check looks for.
        db.purchaseDao().insertInvoice(PurchaseInvoiceEntity(id = "p", invoiceNumber = "P-1", supplierId = "s", invoiceDateUtc = day + 40,
            subtotalMinor = 4600, discountTotalMinor = 0, taxTotalMinor = 600, grandTotalMinor = 4600, paidTotalMinor = 4600, dueTotalMinor = 0,
            createdByUserId = "u1", supplierName = "Supplier", supplierTaxNumber = "300000000000003", supplierInvoiceNumber = "SUP-9"))
        db.financeDao().upsertAccounts(listOf(FinancialAccountEntity("cash", "1", "Cash", "CASH")))
        // A 700 expense paid from the cash account at day + 50.
        db.financeDao().insertVoucher(VoucherEntity(id = "v", number = "EX-1", type = "EXPENSE", accountId = "cash", amountMinor = 700, description = "Rent", voucherDateUtc = day + 50, createdByUserId = "u1"))
    }

    // As OperationsRepository builds them: taxReconciliation and financialOverview over the app's database.
    @Test
    fun taxReconciliationAndFinancialOverviewOfAPeriodAreExportedAsWorkbooks() = runBlocking(Dispatchers.IO) {
        seed()
        // The arguments are the period start, the period end and the requesting user id.
        val pack = TaxReconciliationReader(db).read(day, 2 * day, "u1")
        val metrics = pack.metrics.toMap()
        // Output tax of both sales issued in the period is 1500 + 300, and the old sale is
        // excluded.
        assertEquals(1500L + 300L, metrics.getValue("ضريبة المبيعات"))
        // The refund of b removes its 300, leaving 1500.
        assertEquals(1500L, metrics.getValue("صافي ضريبة المبيعات"))
        // The purchase's 600 of input tax is set against the net 1500, giving 900.
        assertEquals(1500L - 600L, metrics.getValue("فرق الضريبة المسجلة قبل مراجعة أهلية الخصم والتعديلات"))
        assertTrue(pack.issues.any { it.contains("المسار العادي") })
        // The workbook has seven worksheets, and the purchase is listed in the fourth as inline
        // text.
        val parts = unzipParts(ReportWorkbook.encode(pack.sheets))
        assertEquals(7, parts.keys.count { it.startsWith("xl/worksheets/") })
        assertTrue(parts.getValue("xl/worksheets/sheet4.xml").contains(">SUP-9</t>"))
        assertTrue(pack.pdfLines.contains("مرتجعات المبيعات"))

        val overview = FinancialOverviewReader(db).read(day, 2 * day, "u1")
        // Sales count every invoice issued in the period, 11500 + 2300 = 13800, and b's refund is
        // reported separately as 2300.
        assertEquals(13800L, overview.salesMinor)
        assertEquals(2300L, overview.salesReturnsMinor)
        assertEquals(700L, overview.expensesMinor)
        // Only the purchase dated inside the period is listed.
        assertEquals(listOf("p"), overview.purchases.map { it.id })
    }

    @Test
    fun reportsRefuseUsersWithoutTheirPermissions() = runBlocking(Dispatchers.IO) {
        seed()
        db.securityDao().upsertUser(reportUser("clerk", "REPORTS,PURCHASES"))
        // The purchase report without finance is allowed; the financial review and the tax pack are not.
        assertEquals(0L, FinancialOverviewReader(db).read(day, 2 * day, "clerk", financial = false).expensesMinor)
        // The default read needs a permission the clerk lacks.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { FinancialOverviewReader(db).read(day, 2 * day, "clerk") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TaxReconciliationReader(db).read(day, 2 * day, "clerk") } }
        // A period longer than a year is refused.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TaxReconciliationReader(db).read(0, 367 * day, "u1") } }
        // Ends the block with Unit: runBlocking returns its last value, and JUnit 4 runs only test
        // methods that return void, which the Throwable from assertThrows would break.
        Unit
    }

    @Test
    fun staffPerformanceAndBestSellersComeFromTheSoldLines() = runBlocking(Dispatchers.IO) {
        seed()
        db.securityDao().upsertUser(reportUser("u2", "*"))
        // A tax-free 1000 sale by u2 gives the staff list a second user.
        db.salesDao().insertInvoice(sale("c", day + 60, 1000, 0, user = "u2"))
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "tea", productNumber = "1", nameAr = "Tea", salePriceMinor = 500), ProductEntity(id = "cake", productNumber = "2", nameAr = "Cake", salePriceMinor = 2300)))
        // Tea sells two units on invoice a and one on invoice c; cake sells one unit on invoice b,
        // the refunded sale.
        db.salesDao().insertLines(listOf(saleLine("a", "tea", "Tea", 2000, 11500, 1000), saleLine("b", "cake", "Cake", 1000, 2300, 500), saleLine("c", "tea", "Tea", 1000, 1000, 1000)))
        val invoices = db.salesDao().getInvoicesBetween(day, 2 * day)
        // Issued and refunded invoices are split from one fetch, so b appears in both lists.
        val issued = invoices.filter { it.invoiceDateUtc in day..2 * day }
        val refunded = invoices.filter { it.refundedAtUtc != null }
        val lines = db.salesDao().getSalesReportLines(invoices.map { it.id })
        val staff = StaffSalesReport.summarize(issued, refunded, lines)
        // There is one row per seller, with u1 before u2.
        assertEquals(listOf("u1", "u2"), staff.map { it.userId })
        // u1: 13800 sold, 2300 refunded, 1500 net tax, cost 2000 + 500 - 500.
        assertEquals(11500L - 1500L - 2000L, staff.first().profitMinor)
        // Names come from the map; u2 has no entry and is shown by its id.
        val sheet = unzipParts(ReportWorkbook.encode(listOf(staffSalesSheet(staff, mapOf("u1" to "Sara"))))).getValue("xl/worksheets/sheet1.xml")
        assertTrue(sheet.contains(">Sara</t>") && sheet.contains(">u2</t>"))
        // The cake, sold and refunded in the period, nets out of the best sellers.
        val net = StaffSalesReport.movements(issued, refunded, lines).groupBy { it.productId }.mapValues { (_, rows) -> rows.sumOf { it.quantityMilli } }
        // The expected map has no cake key at all, not even a zero one, so no cake rows reach the
        // grouping.
        assertEquals(mapOf("tea" to 3000L), net)
    }
}
