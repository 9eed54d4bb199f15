/*
 * Each test starts from setUp, which takes the application container's database and repository,
 * seeds the defaults, creates the first admin and looks up the default cash and bank accounts;
 * tearDown closes the database after each test. Balances are read back through the finance,
 * partner, catalogue and shift DAOs after each repository call. Several checks repeat a call with
 * the same key to show that the second call posts nothing.
 */
package sa.zalmetra.pos.data

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.SmcoPosApplication

// Purchases, purchase returns, vouchers, customer credit and shifts through OperationsRepository,
// the app's own one, on a device in its trial (the guards let the writes through).
@RunWith(RobolectricTestRunner::class)
class OperationsRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var ops: OperationsRepository
    private lateinit var admin: String
    private lateinit var cash: String
    private lateinit var bank: String

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * Reads the stored balance of an account by its id; the account must exist.
     */
    private fun balance(id: String) = io { db.financeDao().findAccount(id)!!.balanceMinor }

    @Before
    fun setUp() = io<Unit> {
        val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
        db = container.database
        ops = container.operations
        // seedDefaults runs before the lookups below, which expect a CASH and a BANK account.
        ops.seedDefaults()
        admin = ops.createInitialAdmin("1234".toCharArray()).id
        cash = db.financeDao().firstByType("CASH")!!.id
        bank = db.financeDao().firstByType("BANK")!!.id
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun purchaseThenReturnMovesStockSupplierAndCash() = io<Unit> {
        ops.addSupplier("Supplier", null, "300000000000003")
        val supplier = db.partnerDao().observeSuppliers().first().single { it.name == "Supplier" }
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "صنف", salePriceMinor = 2000)))
        // 2 units at 1000 before 15% VAT: total 2300, paid 1000, 1300 owed to the supplier.
        ops.createPurchase(supplier.id, listOf(PurchaseDraftLine("p1", 2000, 1000)), 1000, admin, cash, false)
        val invoice = db.purchaseDao().allPurchases().single()
        assertEquals(2300L, invoice.grandTotalMinor)
        assertEquals(1300L, db.partnerDao().findSupplier(supplier.id)!!.currentBalanceMinor)
        // Cash starts at 0, so paying 1000 leaves it at -1000.
        assertEquals(-1000L, balance(cash))
        assertEquals(2000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        // The unit cost is the purchase price before VAT.
        assertEquals(1000L, db.catalogDao().findProduct("p1")!!.costMinor)

        // Returning one unit (1150 with VAT) while 1300 is still owed lowers the debt, refunds nothing.
        val line = db.purchaseDao().lines(invoice.id).single()
        // One unit comes back (1000 milli) with no refund and no cash account.
        val ret = ops.purchaseReturns.returnPurchase(
            UUID.randomUUID().toString(), invoice.id, listOf(PurchaseReturnDraft(line.id, 1000)),
            0, null, "CN-1", "damaged", admin
        )
        assertEquals(1150L, ret.totalMinor)
        // The 1300 owed minus the 1150 returned leaves 150.
        assertEquals(150L, db.partnerDao().findSupplier(supplier.id)!!.currentBalanceMinor)
        assertEquals(1000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        // A cash refund is capped at what was paid beyond the remaining debt.
        assertThrows(IllegalArgumentException::class.java) {
            // Returning a second unit now is worth 1150 against 150 still owed, so at most 1000
            // can come back as cash; 1151 is refused.
            io {
                ops.purchaseReturns.returnPurchase(
                    UUID.randomUUID().toString(), invoice.id, listOf(PurchaseReturnDraft(line.id, 1000)),
                    1151, cash, "CN-2", "damaged", admin
                )
            }
        }
        // The same return with a 1000 refund is accepted and pays the cash account back to 0.
        val refunded = ops.purchaseReturns.returnPurchase(
            UUID.randomUUID().toString(), invoice.id, listOf(PurchaseReturnDraft(line.id, 1000)),
            1000, cash, "CN-2", "damaged", admin
        )
        assertEquals(0L, balance(cash))
        // The refund voucher's external reference names the return it came from.
        assertEquals("PURCHASE_RETURN:${refunded.id}", db.financeDao().findVoucher(refunded.voucherId!!)!!.externalReference)
    }

    @Test
    fun vouchersTransfersAndExpensesPostBothSides() = io<Unit> {
        // Receipt +5000, transfer -2000 to the bank and expense -500 leave cash at 2500.
        ops.createVoucher("RECEIPT", cash, null, 5000, "capital", admin)
        ops.createVoucher("TRANSFER", cash, bank, 2000, "to bank", admin)
        ops.createVoucher("EXPENSE", cash, null, 500, "cleaning", admin)
        assertEquals(2500L, balance(cash))
        assertEquals(2000L, balance(bank))
        assertEquals(500L, db.financeDao().firstByType("EXPENSE")!!.balanceMinor)
        val numbers = db.financeDao().getVouchersBetween(0, Long.MAX_VALUE).map { it.number }.toSet()
        // Receipts and expenses share the V- numbering, while transfers have their own T- series.
        assertEquals(setOf("V-1", "T-1", "V-2"), numbers)
        // A transfer needs two different accounts; a receipt takes no counter account.
        assertThrows(IllegalArgumentException::class.java) { io { ops.createVoucher("TRANSFER", cash, cash, 10, "x", admin) } }
        assertThrows(IllegalArgumentException::class.java) { io { ops.createVoucher("RECEIPT", cash, bank, 10, "x", admin) } }
    }

    @Test
    fun shiftClosesWithVarianceThatAnAdminSettles() = io<Unit> {
        // The first shift is numbered SH-1 and opens with a 10,000 float.
        val opened = ops.openShift(admin, 10_000)
        assertEquals("SH-1", opened.number)
        // The same user cannot open a second shift while one is open.
        assertThrows(IllegalStateException::class.java) { io { ops.openShift(admin, 0) } }
        ops.createVoucher("RECEIPT", cash, null, 1000, "float", admin)
        // With the closing report enabled, closing the shift queues a pending delivery for it.
        ops.updateClosingReportConfig(ClosingReportConfigEntity(isEnabled = true, channel = "EMAIL", emailAddress = "boss@example.com"), admin)
        // Expected cash is the 10,000 float plus the 1000 receipt; counting 10,500 gives a
        // difference of -500.
        val closed = ops.closeShift(admin, 10_500, "short")
        assertEquals(11_000L, closed.expectedCashMinor)
        assertEquals(-500L, closed.differenceMinor)
        assertEquals("CLOSED", closed.status)
        assertTrue(closed.balancesSnapshotJson.contains(cash))
        assertEquals(closed.id, db.reportDeliveryDao().pending().single().shiftId)

        val settled = ops.shiftVariances.approve(closed.id, "CASH", "ADJUST_BALANCE", cash, "counted short", admin)
        assertEquals(-500L, settled.differenceMinor)
        // The cash account, at 1000 from the receipt, drops by the 500 shortage, and the shortage
        // account takes that 500.
        assertEquals(500L, balance(cash))
        assertEquals(500L, balance("system-shift-shortage"))
        // Asking again with the same treatment returns the saved settlement without posting twice.
        assertEquals(settled, ops.shiftVariances.approve(closed.id, "CASH", "ADJUST_BALANCE", cash, "counted short", admin))
        assertEquals(500L, balance(cash))
    }

    @Test
    fun creditCollectionAndReversal() = io<Unit> {
        val customer = CustomerEntity("c1", "C-1", "Customer", currentBalanceMinor = 1000)
        db.partnerDao().upsertCustomer(customer)
        db.salesDao().insertInvoice(
            SalesInvoiceEntity(
                id = "s1", invoiceNumber = "1", invoiceDateUtc = 1, customerId = "c1", status = "COMPLETED",
                subtotalMinor = 1000, discountTotalMinor = 0, taxTotalMinor = 0, grandTotalMinor = 1000,
                paidTotalMinor = 0, dueTotalMinor = 1000, createdByUserId = admin
            )
        )
        // Records the 1000 credit sale against the customer before any collection.
        db.ordinaryCredit().sale(OrdinaryCreditSale("s1", "c1", 1000))
        // Collecting needs an open shift: its cash box takes the money.
        assertThrows(IllegalArgumentException::class.java) { io { ops.ordinaryCredit.collect("k1", "s1", cash, 400, "part", admin) } }
        ops.openShift(admin, 0)
        val voucher = ops.ordinaryCredit.collect("k1", "s1", cash, 400, "part", admin)
        // Repeating with key k1 returns the same voucher, and the balances below show the 400 was
        // taken only once.
        assertEquals(voucher, ops.ordinaryCredit.collect("k1", "s1", cash, 400, "part", admin))
        assertEquals(600L, db.partnerDao().findCustomer("c1")!!.currentBalanceMinor)
        assertEquals(400L, balance(cash))
        assertEquals(400L, db.shiftDao().findOpenShift(admin)!!.receiptsMinor)
        // 601 exceeds the 600 still owed.
        assertThrows(IllegalArgumentException::class.java) { io { ops.ordinaryCredit.collect("k2", "s1", cash, 601, "too much", admin) } }

        // Reversing k1 restores the customer's 1000, empties the cash account and adds a -400
        // entry after the 400.
        ops.ordinaryCredit.reverse("k1-undo", "k1", "mistake", admin)
        assertEquals(1000L, db.partnerDao().findCustomer("c1")!!.currentBalanceMinor)
        assertEquals(0L, balance(cash))
        assertEquals(listOf(400L, -400L), ops.ordinaryCredit.collections("s1").map { it.amountMinor })
        // A collection can be reversed only once.
        assertThrows(IllegalArgumentException::class.java) { io { ops.ordinaryCredit.reverse("k1-again", "k1", "twice", admin) } }
    }

    @Test
    fun registeredUserSignsInWithTheirPasswordOnly() = io<Unit> {
        // The mixed-case email is found when typed in lower case, and a wrong PIN gives null.
        val user = ops.register("Cashier@Shop.sa", "5678".toCharArray(), "Cashier")
        assertEquals(user.id, ops.authenticate("cashier@shop.sa", "5678".toCharArray())?.id)
        assertEquals(null, ops.authenticate("cashier@shop.sa", "5679".toCharArray()))
        // The initial admin signs in by the username admin with the PIN from setUp.
        assertEquals(admin, ops.authenticate("admin", "1234".toCharArray())?.id)
    }
}
