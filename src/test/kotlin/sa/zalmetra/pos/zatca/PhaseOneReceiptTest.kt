/*
 * Checks the printable receipts that FiscalIssuance builds for a phase-one sale and for its credit
 * note. sale() writes the fiscal config, product, invoice, payment and fiscal mark straight into
 * the app's database. It then issues the fiscal document with FiscalSaleWriter inside a
 * transaction, and both tests start from there. The first test decodes the QR and compares seller,
 * VAT number, time and amounts; the second issues a full-refund credit and checks that it refers
 * back to the invoice.
 */
package sa.zalmetra.pos.zatca

import androidx.test.core.app.ApplicationProvider
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.phaseOneSeller
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.FiscalSaleQuote
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.pos.printing.ZatcaPhaseOneQr

@RunWith(RobolectricTestRunner::class)
class PhaseOneReceiptTest {
    private val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container

    // A unit activated in phase one while it was licensed; its documents stay printable.
    private suspend fun sale(db: AppDatabase): Pair<FiscalConfigEntity, SalesInvoiceEntity> {
        db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_ONE", requestedMode = "PHASE_ONE", minimumMode = "PHASE_ONE",
            sellerName = "متجر الاختبار", vatNumber = "300000000000003", address = "الرياض", sellerIdentifier = "1010010000", eligibilityConfirmed = true))
        // The row is read back, so later calls use the stored config and not the entity passed to
        // initialize.
        val config = db.fiscalDao().get()!!
        val product = ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)
        db.catalogDao().upsertProducts(listOf(product))
        // Amounts are in minor units: the gross 1150 includes 150 tax, so the net is 1000, and the
        // receipt must report all three.
        val sale = SalesInvoiceEntity(id = "7b0e3c2a-0a55-4f63-9d1e-2f4a8f1d6c01", invoiceNumber = "S-1", invoiceDateUtc = 1_700_000_000_000,
            status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150,
            paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "admin")
        db.salesDao().insertInvoice(sale)
        db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", sale.id, "CASH", 1150)))
        // The invoice is tagged PHASE_ONE before its fiscal document is written.
        db.salesDao().markFiscal(sale.id, "PHASE_ONE")
        val items = listOf(CartItem(product))
        // Issued inside the sale's transaction, as the sale does.
        db.withTransaction {
            // The quote is calculated from the items and the 1150 total, and the seller details
            // come from phaseOneSeller(config).
            FiscalSaleWriter(db).invoice(config, sale, items, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150))),
                FiscalSaleQuote.calculate(items, 1150), phaseOneSeller(config), "admin", "shift-1")
        }
        return config to sale
    }

    @Test
    fun saleReceiptCarriesThePhaseOneQr() = runBlocking(Dispatchers.IO) {
        val db = container.database
        val (config, sale) = sale(db)
        val receipt = requireNotNull(container.fiscalIssuance.receipt(sale.id))
        val qr = ZatcaPhaseOneQr.decode(receipt.qr)
        // Minor units print with two decimals, so 1150 becomes "11.50" and 150 becomes "1.50" in
        // tags 4 and 5.
        assertEquals(listOf("متجر الاختبار", "300000000000003", "11.50", "1.50"), listOf(qr[1], qr[2], qr[4], qr[5]))
        // 1_700_000_000_000 ms is 22:13:20 UTC, and adding three hours crosses midnight to
        // 01:13:20 the next day.
        assertEquals("2023-11-15T01:13:20", qr[3]) // Riyadh time, as the document pins it
        // The document number is devicePrefix(unitId), a hyphen, and the invoice number.
        assertEquals("${FiscalSaleWriter.devicePrefix(config.unitId)}-S-1", receipt.documentNumber)
        // 1000 net plus 150 tax gives the 1150 payable.
        assertEquals(listOf(1000L, 150L, 1150L), listOf(receipt.netMinor, receipt.taxMinor, receipt.payableMinor))
    }

    @Test
    fun creditNoteReceiptNamesTheInvoiceAndReason() = runBlocking(Dispatchers.IO) {
        val db = container.database
        val (config, sale) = sale(db)
        val issuance = container.fiscalIssuance
        // Before any refund there is no credit receipt, so the call returns null.
        assertNull(issuance.receipt(sale.id, credit = true))
        // The invoice's fiscal document is what the credit note must name as its original.
        val original = requireNotNull(db.fiscalDocuments().document(sale.id))
        // The credit is written in a transaction, with a time 100_000 ms (100 s) after the sale.
        db.withTransaction { FiscalSaleWriter(db).creditForRefund(config, original, sale, "مرتجع كامل", "admin", "shift-1", 1_700_000_100_000) }
        val credit = requireNotNull(issuance.receipt(sale.id, credit = true))
        // The credit receipt carries the invoice's full document number and the refund reason.
        assertEquals(listOf(true, "${FiscalSaleWriter.devicePrefix(config.unitId)}-S-1", "مرتجع كامل"), listOf(credit.credit, credit.originalNumber, credit.reason))
        // A full refund reverses the whole tax, so the credit's tax tag matches the invoice's
        // "1.50".
        assertEquals("1.50", ZatcaPhaseOneQr.decode(credit.qr)[5])
    }
}
