/*
 * Checks payment from the cashier's cart: a customer and a discount on a credit sale, points
 * redeemed on a card sale, a split payment, points left unused after signing out, and the buttons
 * of the dialog shown after a sale is saved. start signs in the first admin and opens a shift with
 * tea; startWithNorasPointsOnATea adds loyalty settings and a customer with points, then uses the
 * cart's customer sheet to redeem them. Each test reads the saved sale back through lastSale and
 * the DAOs, using db, which runs on the container's AppDatabase.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.stubs.TcpPrinterStandIn

// Paying from the cart of a cashier's tablet: customers, discount and points, deferred, card and
// mixed payments, and the dialog that follows a saved sale.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PaymentScreenTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own printer listener,
     * closed in tearDown.
     */
    private val printer = TcpPrinterStandIn()

    @After fun tearDown() = printer.close()

    /**
     * The block runs with the AppDatabase as its receiver, so DAOs are called by name.
     */
    private fun <T> Screen.db(block: suspend AppDatabase.() -> T): T = runBlocking(Dispatchers.IO) { container.database.block() }

    private fun start(): Screen = Screen.launch().apply {
        firstAdmin()
        openShiftWithTea("100")
    }

    /** With loyalty on, Noura (3 points of 1.00) is chosen for a tea in the cart and redeems her points. */
    private fun startWithNorasPointsOnATea(): Screen = start().apply {
        db {
            // Each point is worth 100 minor units, 1.00.
            settingsDao().upsertLoyaltyConfig(LoyaltyConfigEntity(isEnabled = true, pointValueMinor = 100))
            partnerDao().upsertCustomer(CustomerEntity("c1", "C-1", "نورة", "0551112222", loyaltyPoints = 3))
        }
        tap("شاي")
        // The customer sheet is opened once to pick the customer and again to redeem points.
        tap(tag("cashier-customer"))
        tap("نورة • 0551112222")
        tap(tag("cashier-customer"))
        // Redeeming all 3 points takes 3.00 off the 5.75 tea.
        tap("استخدام النقاط (3)")
    }

    /** Taps a pay button of the cart's lower row, which the messages cover while they show. */
    private fun Screen.pay(tag: String) {
        // Waits for the messages to go, since they cover the pay row.
        untilMessagesGo()
        tap(tag(tag))
    }

    @Test
    fun aNewCustomerWithAnInvoiceDiscountBuysOnCreditAndOwesIt() {
        val screen = start()
        screen.tap("شاي")
        screen.tap(screen.tag("cashier-customer"))
        screen.tap("إضافة عميل جديد")
        screen.type(screen.field("اسم العميل"), "سارة")
        screen.type(screen.field("رقم الجوال"), "0501234567")
        screen.tap(screen.tag("customer-add"))
        screen.until("the customer on the cart") { screen.has("سارة") }
        screen.tap(screen.tag("cashier-discount"))
        // 10 here is a percentage, as the check below shows.
        screen.type(screen.tag("discount-value"), "10")
        screen.tap(screen.tag("discount-apply"))

        screen.pay("pay-credit")
        screen.tap(screen.last("تأكيد الدفع الآجل"))
        screen.tag("sale-saved")
        val sale = screen.lastSale()
        val invoice = sale.invoice
        // 10% of 5.75, rounded half up.
        assertEquals("سارة" to 58L, invoice.customerName to invoice.discountTotalMinor)
        // 575 less the 58 discount is 517, and all of it is due.
        assertEquals(517L to 517L, invoice.grandTotalMinor to invoice.dueTotalMinor)
        assertEquals(listOf("CREDIT" to 517L), sale.payments.map { it.method to it.amountMinor })
        val customer = screen.db { partnerDao().findCustomer(checkNotNull(invoice.customerId)) }
        // The whole 517 becomes the customer's balance and the credit record's original due.
        assertEquals(517L, customer?.currentBalanceMinor)
        assertEquals(517L, screen.db { ordinaryCredit().sale(invoice.id) }?.originalDueMinor)
    }

    @Test
    fun aChosenCustomerRedeemsPointsOnACardSaleThenCashAndTransferSplitTheNext() {
        val screen = startWithNorasPointsOnATea()
        screen.tap(screen.tag("pay-card"))
        screen.tag("sale-saved")
        val card = screen.lastSale()
        assertEquals(listOf("نورة", 300L, 3L), card.invoice.let { listOf(it.customerName, it.discountTotalMinor, it.loyaltyRedeemedPoints) })
        // 575 less the 300 redeemed leaves 275 paid by card.
        assertEquals(listOf("CARD" to 275L), card.payments.map { it.method to it.amountMinor })
        assertEquals(0L, screen.db { partnerDao().findCustomer("c1") }?.loyaltyPoints)
        // A new invoice starts without the customer.
        screen.tap(screen.tag("sale-new-invoice"))

        screen.tap("شاي")
        screen.pay("pay-split")
        // 1.00 and 4.75 fill two of the split's fields, 575 in all; the middle field is left
        // empty.
        screen.type(screen.tag("split-0"), "1")
        screen.type(screen.tag("split-2"), "4.75")
        screen.tap(screen.tag("split-pay"))
        screen.tag("sale-saved")
        val mixed = screen.lastSale()
        assertEquals(null, mixed.invoice.customerName)
        // The payments are sorted by method, so the order in which they were saved does not
        // matter.
        assertEquals(listOf("CASH" to 100L, "TRANSFER" to 475L), mixed.payments.map { it.method to it.amountMinor }.sortedBy { it.first })
    }

    @Test
    fun pointsRedeemedBeforeSigningOutAreNotTakenByTheNextSale() {
        val screen = startWithNorasPointsOnATea()
        // Signing out and back in with the PIN leaves the earlier cart's redemption behind.
        screen.tap("تسجيل الخروج")
        screen.type(screen.field("الرقم السري"), "1234")
        screen.tap("دخول")
        // The sign-out button shows again once the sale screen is back.
        screen.text("تسجيل الخروج")
        screen.tap("شاي")
        screen.pay("pay-card")
        screen.tag("sale-saved")
        val sale = screen.lastSale()
        assertEquals(listOf(null, 0L, 0L), sale.invoice.let { listOf(it.customerName, it.discountTotalMinor, it.loyaltyRedeemedPoints) })
        // Nothing was redeemed, so the customer still has 3 points.
        assertEquals(3L, screen.db { partnerDao().findCustomer("c1") }?.loyaltyPoints)
    }

    @Test
    fun theSavedDialogReprintsPrintsInEnglishAndStartsANewInvoice() {
        val screen = start()
        screen.db { printingDao().upsertPrinter(PrinterEntity("front", "الكاشير", "CASHIER", "TCP", "127.0.0.1", printer.port)) }
        screen.tap("شاي")
        screen.tap(screen.tag("pay-cash"))
        screen.tag("sale-saved")
        val invoice = screen.lastSale().invoice
        // Saving the sale prints the first copy.
        assertNotNull(printer.nextJob())
        screen.tap(screen.tag("sale-reprint"))
        val copy = checkNotNull(printer.nextJob())
        screen.tap(screen.tag("sale-english"))
        // Receipts go out as raster images: the English copy is another picture than the Arabic one.
        assertFalse(copy.contentEquals(checkNotNull(printer.nextJob())))
        // Each reprint is recorded once its receipt has gone to the printer.
        screen.until("two recorded reprints") { screen.db { printingDao().reprintCount(invoice.id) } >= 2 }
        // Exactly two reprints are recorded, the reprint and the English copy; the first print on
        // saving is not counted.
        assertEquals(2, screen.db { printingDao().reprintCount(invoice.id) })

        // A trial device shows no fiscal QR: a fiscal mode other than NORMAL ends the trial.
        assertFalse(screen.has("عرض QR الإلكتروني"))
        screen.tap(screen.tag("sale-new-invoice"))
        // idle gives the screen time to close the dialog before checking that it is gone.
        screen.idle(300)
        assertFalse(screen.has("تم حفظ الفاتورة"))
    }
}
