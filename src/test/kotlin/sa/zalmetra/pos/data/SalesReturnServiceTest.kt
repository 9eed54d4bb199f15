package sa.zalmetra.pos.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Partial sales returns on the real database. The service gets the settlement guard, unit guard,
// seller and account posting that PosRepository hands it; the posting here moves the balance and
// writes the ledger entry as PosRepository.postAccount does (PosRepository is not in the build yet).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SalesReturnServiceTest {
    private lateinit var db: AppDatabase
    private lateinit var service: SalesReturnService
    private lateinit var admin: String
    private lateinit var cash: FinancialAccountEntity

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Before
    fun setUp() = io<Unit> {
        db = AppDatabase.create(ApplicationProvider.getApplicationContext())
        val operations = OperationsRepository(db, {}, { true }, {})
                operations.seedDefaults()
        admin = operations.createInitialAdmin("1234".toCharArray()).id
        operations.openShift(admin, 0)
        cash = db.financeDao().firstByType("CASH")!!
        service = SalesReturnService(db, {}, {}, { error("NORMAL sales need no seller") }) { a, amount, type, ref, text -> db.financeDao().updateAccount(a.copy(balanceMinor = a.balanceMinor + amount)); db.financeDao().insertEntry(AccountEntryEntity(java.util.UUID.randomUUID().toString(), a.id, type, amount, a.balanceMinor, a.balanceMinor + amount, "SALE", ref, text)) }
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "صنف", salePriceMinor = 1150, costMinor = 500, currentQuantityMilli = 5000)))
        // A cash sale of 2 units at 1150 with VAT (2300, 300 tax) as completeSale stores it.
        db.salesDao().insertInvoice(SalesInvoiceEntity(id = "s1", invoiceNumber = "1", invoiceDateUtc = 1, status = "COMPLETED", subtotalMinor = 2000, discountTotalMinor = 0, taxTotalMinor = 300, grandTotalMinor = 2300, paidTotalMinor = 2300, dueTotalMinor = 0, createdByUserId = admin))
        db.salesDao().insertLines(listOf(SalesInvoiceLineEntity("l1", "s1", "p1", "صنف", 2000, 1150, 500, 0, 1500, 300, 2300)))
        db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", "s1", "CASH", 2300)))
        db.financeDao().updateAccount(cash.copy(balanceMinor = 2300))
        db.financeDao().insertEntry(AccountEntryEntity("e1", cash.id, "SALE_PAYMENT", 2300, 0, 2300, "SALE", "s1"))
        val shift = db.shiftDao().findOpenShift(admin)!!
        db.shiftDao().update(shift.copy(cashSalesMinor = 2300))
        db.catalogDao().updateProduct(db.catalogDao().findProduct("p1")!!.copy(currentQuantityMilli = 3000))
    }

    @After
    fun tearDown() = db.close()

    private fun cashBalance() = io { db.financeDao().findAccount(cash.id)!!.balanceMinor }
    private fun stock() = io { db.catalogDao().findProduct("p1")!!.currentQuantityMilli }

    @Test
    fun partialReturnRefundsCashAndRestocks() = io<Unit> {
        val requests = listOf(ReturnLineRequest("l1", 1000))
        val review = service.preview("s1", requests, admin)
        assertEquals(1150L, review.quote.grossMinor)
        val id = UUID.randomUUID().toString()
        val ret = service.post(id, "s1", requests, "broken", review.hash, admin)
        assertEquals("SR-1", ret.number)
        assertEquals(1150L, cashBalance())
        assertEquals(4000L, stock())
        assertEquals(1150L, db.shiftDao().findOpenShift(admin)!!.cashSalesMinor)
        // A retry with the same id returns the saved return; a stale review hash is refused.
        assertEquals(ret, service.post(id, "s1", requests, "broken", review.hash, admin))
        assertThrows(IllegalArgumentException::class.java) {
            io { service.post(UUID.randomUUID().toString(), "s1", requests, "broken", review.hash, admin) }
        }
        // Only one unit is left to return.
        assertThrows(IllegalArgumentException::class.java) {
            io { service.preview("s1", listOf(ReturnLineRequest("l1", 2000)), admin) }
        }
    }
}
