/*
 * Sells two teas in one cash sale on a tablet-wide screen, then reads the invoice, its lines and
 * payments, and the shift from storage. Two taps on the same product merge into one line of 2,000
 * milli, and the single cash payment must equal the grand total.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A cashier's tablet: the cart stands beside the products.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SaleTest {
    @Test
    fun aShiftIsOpenedTwoTeasAreTappedIntoTheCartAndPaidInCash() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.openShiftWithTea("150")
        screen.tap("شاي")
        screen.tap("شاي")
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")

        val invoice = runBlocking(Dispatchers.IO) { screen.container.repository.recentInvoices.first().single() }
        val details = runBlocking(Dispatchers.IO) { screen.container.repository.saleDetails(invoice.id) }
        assertEquals(listOf(2_000L), details.lines.map { it.quantityMilli })
        assertEquals(listOf("CASH" to invoice.grandTotalMinor), details.payments.map { it.method to it.amountMinor })
        // 150 typed at shift opening is kept as 15,000 minor units.
        assertEquals(15_000L, runBlocking(Dispatchers.IO) { screen.container.database.shiftDao().observeShifts().first() }.single().openingCashMinor)
    }
}
