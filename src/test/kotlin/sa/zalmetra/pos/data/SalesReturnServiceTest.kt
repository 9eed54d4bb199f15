/*
 * Checks partial sales returns in two ways. The first goes end to end through the app container: a
 * preview yields a quote and a hash, and post must present that hash. The second calls
 * SalesReturnMath.quote directly on a hand-built source line, with no database. The end-to-end
 * test sells two units for cash and returns one. It then tries a replay with the same id, a stale
 * hash and a return of more than is left.
 */
package sa.zalmetra.pos.data

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.VatCategory
import sa.zalmetra.pos.fiscal.VatClass

// Partial sales returns through the app's own PosRepository.salesReturns on its database.
@RunWith(RobolectricTestRunner::class)
class SalesReturnServiceTest {
    /**
     * A generic io that hands back the block's result; it blocks on Dispatchers.IO and rethrows
     * failures, so assertThrows can catch them.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun partialReturnRefundsCashAndRestocks() = io<Unit> {
        val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
        val db = container.database
        val repository = container.repository
        repository.seedEssentials()
        container.operations.seedDefaults()
        val admin = container.operations.createInitialAdmin("1234".toCharArray()).id
        container.operations.openShift(admin, 0)
        val cash = db.financeDao().firstByType("CASH")!!
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "صنف", salePriceMinor = 1150, costMinor = 500, taxRateBasisPoints = 1500, priceIncludesTax = true, currentQuantityMilli = 5000)))
        // A cash sale of 2 units at 11.50 with VAT.
        val sale = repository.completeSale(listOf(CartItem(db.catalogDao().findProduct("p1")!!, 2000)), listOf(PaymentDraft(PaymentMethod.CASH, Money(2300))), admin, "TAKEAWAY", null)
        // The sale has a single line, and its id is what a return request names.
        val line = repository.saleDetails(sale.invoiceId).lines.single().id
        val service = repository.salesReturns

        // Asks to return 1000 thousandths, one unit, of that line.
        val requests = listOf(ReturnLineRequest(line, 1000))
        // preview only quotes; nothing is posted until post is called with the returned hash.
        val review = service.preview(sale.invoiceId, requests, admin)
        assertEquals(1150L, review.quote.grossMinor)
        val id = UUID.randomUUID().toString()
        // The caller supplies the return id, which lets a resend with the same id come back as the
        // saved return.
        val ret = service.post(id, sale.invoiceId, requests, "broken", review.hash, admin)
        assertEquals("SR-1", ret.number)
        // Cash stood at 2300 after the sale; paying back 1150 leaves 1150.
        assertEquals(1150L, db.financeDao().findAccount(cash.id)!!.balanceMinor)
        // Stock was 3000 after the sale; one unit back makes 4000.
        assertEquals(4000L, db.catalogDao().findProduct("p1")!!.currentQuantityMilli)
        // The shift's cash sales drop by the refund as well, from 2300 to 1150.
        assertEquals(1150L, db.shiftDao().findOpenShift(admin)!!.cashSalesMinor)
        // A retry with the same id returns the saved return; a stale review hash is refused.
        assertEquals(ret, service.post(id, sale.invoiceId, requests, "broken", review.hash, admin))
        assertThrows(IllegalArgumentException::class.java) {
            // A new id with the old hash is refused, because after the first return the hash no
            // longer matches the invoice's state.
            io { service.post(UUID.randomUUID().toString(), sale.invoiceId, requests, "broken", review.hash, admin) }
        }
        // Only one unit is left to return.
        assertThrows(IllegalArgumentException::class.java) {
            // Asks for two units when only one remains.
            io { service.preview(sale.invoiceId, listOf(ReturnLineRequest(line, 2000)), admin) }
        }
    }

    @Test
    fun theLastReturnOfAFiscalSaleTakesOnlyTheNetAndTaxLeft() {
        // Two units at 11.50 with 15% VAT: net 20.00, tax 3.00, returned one unit at a time.
        val source = listOf(ReturnSourceLine("l1", 2000, 2000, 1000, 2000, 300, 2300, 0, VatClass(VatCategory.S, 1500)))
        // With no earlier returns, the first unit is quoted from the full line.
        val first = SalesReturnMath.quote(source, emptyList(), listOf(ReturnLineRequest("l1", 1000)), true)
        // The first quote's lines are passed in as already returned, so this quote is bounded by
        // what they left: 20.00 − 10.00 net and 3.00 − 1.50 tax.
        val last = SalesReturnMath.quote(source, first.lines, listOf(ReturnLineRequest("l1", 1000)), true)
        assertEquals(listOf(1000L, 150L, 1150L), listOf(last.netMinor, last.taxMinor, last.grossMinor))
    }
}
