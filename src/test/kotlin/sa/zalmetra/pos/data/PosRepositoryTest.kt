/*
 * Exercises PosRepository against the application's own container and database under Robolectric.
 * Before every test, openDatabase seeds the database, creates an admin, opens a shift, adds a
 * customer and inserts one product. Each test then drives sales, refunds, returns, the catalogue,
 * settings or promotions through the repository and checks the rows the DAOs hold afterwards.
 * Every suspend call goes through io, which blocks on Dispatchers.IO. Flags in the "appearance"
 * preferences switch sale rules on and off partway through a test, so the order of steps inside a
 * test matters.
 */
package sa.zalmetra.pos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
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
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.security.AppPermission

@RunWith(RobolectricTestRunner::class)
class PosRepositoryTest {
    /**
     * db, repository and operations are all taken from this application's container rather than
     * built by the test.
     */
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    private lateinit var db: AppDatabase
    private lateinit var repository: PosRepository
    /**
     * A getter rather than a stored value, so each use fetches the preferences file again;
     * flipping credit_sales_enabled or block_out_of_stock here changes how the next sale is
     * judged.
     */
    private val appearance get() = app.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    /**
     * Ids of the admin, open shift, customer and cash account are filled in by openDatabase; being
     * lateinit, any read before it has run throws.
     */
    private lateinit var admin: String
    private lateinit var shift: String
    private lateinit var customer: String
    private lateinit var cash: String
    private lateinit var operations: OperationsRepository

    /**
     * Runs the block to completion on Dispatchers.IO and rethrows whatever it throws, which lets
     * assertThrows wrap an inner io call inside an outer one.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    @Before
    fun openDatabase() = io {
        // The app's own objects. The device has no licence, so sales run on the 100-invoice trial.
        db = app.container.database
        repository = app.container.repository
        operations = app.container.operations
        repository.seedEssentials()
        operations.seedDefaults()
        admin = operations.createInitialAdmin("1234".toCharArray()).id
        // Sales by the admin are counted against this shift; the tests read its cashSalesMinor.
        shift = operations.openShift(admin, 0).id
        customer = operations.addCustomer("Nora", null).id
        // The tests treat this account as starting at 0: after a 23.00 cash sale its balance reads
        // exactly 2300.
        cash = db.financeDao().firstByType("CASH")!!.id
        // At the start of each test this is the catalogue's only product; sell reloads it by id
        // p1, so each sale sees the current stock.
        db.catalogDao().upsertProducts(listOf(coffee))
    }

    /**
     * Closes the container's database after each test.
     */
    @After
    fun close() = db.close()

    // 11.50 including 15% VAT, 5 in stock.
    private val coffee = ProductEntity(
        id = "p1", productNumber = "P-0001", nameAr = "قهوة", salePriceMinor = 1150, costMinor = 500,
        taxRateBasisPoints = 1500, priceIncludesTax = true, currentQuantityMilli = 5000,
    )

    /**
     * Sells quantityMilli thousandths of p1 (2000 is two units) as a TAKEAWAY order by the admin.
     * The product is read fresh, so price, tax and stock are those in the database at that moment.
     */
    private suspend fun sell(quantityMilli: Long, payments: List<PaymentDraft>, customer: String? = null) =
        repository.completeSale(listOf(CartItem(db.catalogDao().findProduct("p1")!!, quantityMilli)), payments, admin, "TAKEAWAY", customer)

    /**
     * Two units at 11.50 tax-inclusive make 23.00 gross: 20.00 net plus 3.00 VAT at 15%. The sale
     * is the shift's first order and the first trial invoice.
     */
    @Test
    fun cashSaleRecordsInvoiceVatPaymentLedgerStockAndShift() = io {
        val sale = sell(2000, listOf(PaymentDraft(PaymentMethod.CASH, Money(2300))))
        assertEquals("INV-1", sale.invoiceNumber)
        assertEquals(2300L, sale.total.minor)
        val details = repository.saleDetails(sale.invoiceId)
        assertEquals(300L, details.invoice.taxTotalMinor)
        assertEquals(1L, details.invoice.shiftOrderNumber)
        assertEquals(listOf("CASH" to 2300L), details.payments.map { it.method to it.amountMinor })
        assertEquals(2300L, details.lines.single().lineTotalMinor)
        // Stock is kept in thousandths: 5000 − 2000 = 3000, so three units are left.
        assertEquals(3000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        assertEquals(2300L, db.financeDao().findAccount(cash)!!.balanceMinor)
        // The same 2300 also appears on the first INCOME account.
        assertEquals(2300L, db.financeDao().firstByType("INCOME")!!.balanceMinor)
        // Exactly one entry on the cash account refers to this invoice, and its type is
        // SALE_PAYMENT.
        assertEquals(listOf("SALE_PAYMENT"), db.financeDao().referenceEntries(sale.invoiceId).filter { it.accountId == cash }.map { it.type })
        assertEquals(2300L, db.shiftDao().findById(shift)!!.cashSalesMinor)
        // The TRIAL:SALES sequence counts trial invoices and reaches 1 after the first sale.
        assertEquals(1L, db.programsDao().lastNumber("TRIAL:SALES"))
        // A card sale of one unit at 11.50 still takes the next invoice number.
        assertEquals("INV-2", sell(1000, listOf(PaymentDraft(PaymentMethod.CARD, Money(1150)))).invoiceNumber)
    }

    @Test
    fun deferredSaleToCustomerEarnsPointsAndOwesTheCredit() = io {
        // Loyalty is switched on with 10 reward points, a 10.00 spend threshold and no minimum
        // invoice, saved by the admin.
        repository.saveLoyaltyProgram(LoyaltyConfigEntity(isEnabled = true, spendThresholdMinor = 1000, minimumInvoiceMinor = 0, rewardPoints = 10), admin)
        // Two units, 23.00 in all, split into 13.00 cash now and 10.00 on credit to the customer.
        val sale = sell(2000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1300)), PaymentDraft(PaymentMethod.CREDIT, Money(1000))), customer)
        val invoice = repository.saleDetails(sale.invoiceId).invoice
        assertEquals(1300L to 1000L, invoice.paidTotalMinor to invoice.dueTotalMinor)
        assertEquals("Nora", invoice.customerName)
        // Only the 13.00 paid now counts toward the 10.00 threshold.
        assertEquals(10L, invoice.loyaltyEarnedPoints)
        val customer = db.partnerDao().findCustomer(customer)!!
        // The customer now owes the 10.00 on credit and holds the 10 earned points.
        assertEquals(1000L to 10L, customer.currentBalanceMinor to customer.loyaltyPoints)
        // An ordinary credit record for the invoice starts with 1000 due.
        assertEquals(1000L, db.ordinaryCredit().sale(sale.invoiceId)!!.originalDueMinor)
        // Only the cash tender reaches the shift's cash sales; the 10.00 on credit does not.
        assertEquals(1300L, db.shiftDao().findById(shift)!!.cashSalesMinor)
        // The returns service finds the sale's tenders and its open credit as recorded.
        val returnable = repository.salesReturns.details(sale.invoiceId, admin)
        assertEquals(1000L, returnable.remainingDueMinor)
        // The credit portion is not listed as a source: the only one is the 13.00 cash tender.
        assertEquals(listOf("CASH" to 1300L), returnable.sources.map { it.method to it.paidMinor })
    }

    @Test
    fun refundReversesStockMoneyShiftPointsAndCredit() = io {
        repository.saveLoyaltyProgram(LoyaltyConfigEntity(isEnabled = true, spendThresholdMinor = 1000, minimumInvoiceMinor = 0, rewardPoints = 10), admin)
        // The same split sale as the deferred test, followed by a full refund of it.
        val sale = sell(2000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1300)), PaymentDraft(PaymentMethod.CREDIT, Money(1000))), customer)
        repository.refundSale(sale.invoiceId, admin)
        assertEquals("REFUNDED", repository.saleDetails(sale.invoiceId).invoice.status)
        // Stock goes back to the full 5000, five units.
        assertEquals(5000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        assertEquals(0L, db.financeDao().findAccount(cash)!!.balanceMinor)
        assertEquals(0L, db.shiftDao().findById(shift)!!.cashSalesMinor)
        val customer = db.partnerDao().findCustomer(customer)!!
        // Both the 10.00 owed and the 10 points are taken back.
        assertEquals(0L to 0L, customer.currentBalanceMinor to customer.loyaltyPoints)
    }

    @Test
    fun saleRulesRefuseBadPaymentsCreditMissingStockAndAnEndedTrial() = io {
        // Payments that do not add up to the total.
        assertThrows(IllegalArgumentException::class.java) { io { sell(1000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1000)))) } }
        // Credit needs a registered customer, and the setting on.
        assertThrows(IllegalArgumentException::class.java) { io { sell(1000, listOf(PaymentDraft(PaymentMethod.CREDIT, Money(1150))), "cash-customer") } }
        appearance.edit().putBoolean("credit_sales_enabled", false).commit()
        // The customer is registered, so this refusal comes from the switched-off setting alone.
        assertThrows(IllegalArgumentException::class.java) { io { sell(1000, listOf(PaymentDraft(PaymentMethod.CREDIT, Money(1150))), customer) } }
        // Selling past stock is allowed until the out-of-stock guard is on.
        sell(6000, listOf(PaymentDraft(PaymentMethod.CASH, Money(6900))))
        // commit writes the flag at once, before the next sale reads it.
        appearance.edit().putBoolean("block_out_of_stock", true).commit()
        // With the guard on, even one unit is refused, since stock is already at −1000.
        assertThrows(IllegalArgumentException::class.java) { io { sell(1000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150)))) } }
        // A refused sale leaves nothing behind: one invoice, stock at -1.
        assertEquals(1, db.salesDao().invoiceCount())
        // 5000 − 6000 = −1000; the refused sales left stock where it was.
        assertEquals(-1000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        // The 100th trial invoice was the last one.
        db.programsDao().saveSequence(NumberSequenceEntity("TRIAL:SALES", 100))
        // The stock guard is switched off again, so the refusal below can only come from the trial
        // limit.
        appearance.edit().putBoolean("block_out_of_stock", false).commit()
        assertThrows(IllegalArgumentException::class.java) { io { sell(1000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150)))) } }
        // Still one invoice: the trial refusal wrote nothing either.
        assertEquals(1, db.salesDao().invoiceCount())
    }

    @Test
    fun catalogCategoriesProductsAndStock() = io {
        // The padded name is stored trimmed, as the check on the list's last element shows.
        repository.saveCategory(CategoryEntity("a", " مشروبات ", 0))
        repository.saveCategory(CategoryEntity("b", "حلويات", 0, sortOrder = 1))
        // Moving b by −1 from sort order 1 puts it ahead of a, which sits at 0.
        repository.moveCategory("b", -1, admin)
        assertEquals(listOf("b", "a"), repository.categories.first().map { it.id })
        assertEquals("مشروبات", repository.categories.first().last().nameAr)
        repository.addProduct("شاي", 200, 500, null, "a", barcode = "628000")
        val tea = db.catalogDao().getAllProducts().single { it.nameAr == "شاي" }
        // The next number after coffee's P-0001.
        assertEquals("P-0002", tea.productNumber)
        // A barcode is one product's only.
        assertThrows(IllegalArgumentException::class.java) { io { repository.addProduct("ماء", 1, 2, null, "a", barcode = "628000") } }
        // +2000 takes tea from 0 to two units. A further −3000 would leave −1000 and is refused,
        // so the stock stays at 2000.
        repository.adjustStock(tea.id, 2000, "جرد", admin)
        assertThrows(IllegalArgumentException::class.java) { io { repository.adjustStock(tea.id, -3000, "تلف", admin) } }
        assertEquals(2000L, db.catalogDao().findProduct(tea.id)!!.currentQuantityMilli)
    }

    @Test
    fun demoResetClearsTransactionsBeforeTheCatalog() = io {
        // One unit is sold, so an invoice now refers to p1.
        sell(1000, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150))))
        // The catalog cannot go while invoices point at it.
        assertThrows(IllegalArgumentException::class.java) { io { repository.resetDemoData(true, admin) } }
        // Clearing only transactions keeps the product but sets its stock to 0, not back to 5000,
        // and empties the cash balance.
        repository.resetDemoData(false, admin)
        assertEquals(0, db.salesDao().invoiceCount())
        assertEquals(0L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        assertEquals(0L, db.financeDao().findAccount(cash)!!.balanceMinor)
        // With no invoices left, the full reset, catalogue included, goes through.
        repository.resetDemoData(true, admin)
        assertTrue(db.catalogDao().getAllProducts().isEmpty())
    }

    @Test
    fun settingsTaxCompanyProfileAndOrderTypes() = io {
        // Tax stays on at 5% (500 basis points) with prices now tax-exclusive; the assertion shows
        // the change is written onto existing products too.
        repository.updateTaxConfig(true, 500, false, admin)
        assertEquals(500 to false, db.catalogDao().findProduct("p1")!!.let { it.taxRateBasisPoints to it.priceIncludesTax })
        // 10_001 basis points is above 100%, and it is refused.
        assertThrows(IllegalArgumentException::class.java) { io { repository.updateTaxConfig(true, 10_001, false, admin) } }
        val profile = db.settingsDao().getCompanyProfile()!!.copy(
            companyName = "مقهى", diningLocations = "T1,T2", dailyOrderLabel = "طلب",
            serviceTypesJson = """{"DINE_IN":{"enabled":true,"name":"صالة"}}""",
        )
        repository.updateCompanyProfile(profile, admin)
        assertEquals("T1,T2", repository.companyProfile.first()!!.diningLocations)
        // A sale keeps the shop's name for its order type and its table.
        val sale = repository.completeSale(listOf(CartItem(db.catalogDao().findProduct("p1")!!)), listOf(PaymentDraft(PaymentMethod.CASH, Money(1208))), admin, "DINE_IN", null, diningLabel = "T2")
        assertEquals("صالة" to "T2", repository.saleDetails(sale.invoiceId).invoice.let { it.serviceLabel to it.diningLabel })
        // Changing the daily order label needs its own permission.
        val cashier = operations.createUser("cashier", "Cashier", "5678".toCharArray(), "CASHIER", setOf(AppPermission.SELL), admin).id
        assertThrows(IllegalArgumentException::class.java) { io { repository.updateCompanyProfile(profile.copy(dailyOrderLabel = "رقم"), cashier) } }
    }

    @Test
    fun promotionsAreCheckedSavedToggledAndDeleted() = io {
        // The offer is valid from now for one day (86,400,000 ms).
        val now = System.currentTimeMillis()
        val offer = PromotionEntity("o1", "خصم", now, now + 86_400_000, "PERCENT", 1000, "PRODUCT", "p1")
        // An offer whose end equals its start is refused.
        assertThrows(IllegalArgumentException::class.java) { io { repository.savePromotion(offer.copy(endsAt = now), admin) } }
        repository.savePromotion(offer, admin)
        // Disabling keeps the offer stored, only with enabled set to false.
        repository.enablePromotion("o1", false, admin)
        assertEquals(false, repository.promotions.first().single().enabled)
        repository.deletePromotion("o1", admin)
        assertTrue(repository.promotions.first().isEmpty())
    }
}
