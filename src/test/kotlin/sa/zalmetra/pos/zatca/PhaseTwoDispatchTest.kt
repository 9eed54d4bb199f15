/*
 * Sends one phase-two simplified invoice through FiscalIssuance's queue to the authority and
 * checks what was stored. pendingInvoice links a simulation unit through onboarding, writes a
 * config bound to that unit and a sale, and writes the fiscal invoice as checkout does; online()
 * lets the connectivity check pass. sendPending then signs and reports the invoice. The test
 * asserts the status counts, the stored packet's chain fields and the receipt QR. Both helpers sit
 * in the companion so other tests can build the same state.
 */
package sa.zalmetra.pos.zatca

import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.AppContainer
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.FiscalSaleQuote
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.stubs.FiscalAuthorityStandIn

@RunWith(RobolectricTestRunner::class)
class PhaseTwoDispatchTest {
    private val c = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
    /**
     * A new authority is created for each test instance and closed in stop() after each test.
     */
    private val authority = FiscalAuthorityStandIn().use()

    @After
    fun stop() = authority.close()

    @Test
    fun sealsAndReportsASimplifiedInvoiceThroughTheQueue() {
        online()
        val sale = pendingInvoice(c)
        runBlocking(Dispatchers.IO) {
            val issuance = c.fiscalIssuance
            // Before sending, the invoice counts as unsealed.
            assertEquals(1, issuance.status().unsealed)

            val status = issuance.sendPending()
            // After one sendPending pass nothing is unsealed, waiting or unknown, and the single
            // invoice is accepted.
            assertEquals(listOf(0, 0, 0, 1), listOf(status.unsealed, status.waiting, status.unknown, status.accepted))
            val packet = requireNotNull(c.database.fiscalTransmission().packet(sale))
            // As the first invoice in the chain, it gets ICV 1 and the GENESIS previous hash, and
            // a simplified invoice goes to the REPORTING endpoint.
            assertEquals(listOf(1L, ZatcaXml.GENESIS, "REPORTING"), listOf(packet.icv, packet.previousInvoiceHash, packet.endpointKind))
            // The receipt QR is the signed document's, with hash, signature and key tags.
            val receipt = requireNotNull(issuance.receipt(sale))
            assertTrue(receipt.simulation)
            // The QR on the receipt equals the value under the QR reference in the signed XML
            // stored in the packet.
            assertEquals(ZatcaXml.reference(ZatcaXml.parse(String(packet.signedXml)), "QR"), receipt.qr)
        }
    }

    companion object {
        /** The device on a validated network, as the senders check before they send. */
        fun online() {
            // The active network is given the INTERNET and VALIDATED capabilities through
            // Robolectric's connectivity shadows.
            val manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        }

        /**
         * A simulation unit linked through the stand-in (a phase-two unit activated while licensed)
         * and one phase-two invoice waiting in the queue, written as checkout writes it; returns the sale's id.
         */
        fun pendingInvoice(c: AppContainer): String = runBlocking(Dispatchers.IO) {
            val context = RuntimeEnvironment.getApplication()
            // A random unit id keeps the unit distinct on every call.
            val unit = UUID.randomUUID().toString()
            val onboarding = SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName))
            onboarding.prepare(OnboardingTest.profile(unit))
            onboarding.requestCertificate("123456".toCharArray())
            // These are the completion steps in onboarding order: address, checks, then the final
            // certificate.
            onboarding.completion().run { prepare(OnboardingTest.address()); runChecks(); requestFinal() }
            val db = c.database
            // unitId binds the fiscal config to the unit that was just linked.
            db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO", unitId = unit,
                sellerName = "متجر الاختبار", vatNumber = "300000000000003", address = "الرياض", sellerIdentifier = "1010010000", eligibilityConfirmed = true))
            val config = db.fiscalDao().get()!!
            val product = ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)
            // The invoice is dated now; amounts match the single 1150 product, with 150 of it tax.
            val sale = SalesInvoiceEntity(id = UUID.randomUUID().toString(), invoiceNumber = "S-1", invoiceDateUtc = System.currentTimeMillis(),
                status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150,
                paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "local-admin")
            db.catalogDao().upsertProducts(listOf(product))
            db.salesDao().insertInvoice(sale)
            db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", sale.id, "CASH", 1150)))
            // The sale is tagged PHASE_TWO before its fiscal document is written.
            db.salesDao().markFiscal(sale.id, "PHASE_TWO")
            val items = listOf(CartItem(product))
            // The seller comes from fiscalIssuance.seller(config).
            val seller = c.fiscalIssuance.seller(config)
            // The invoice is written inside a transaction, as checkout writes it; the sale id is
            // returned for the packet and receipt lookups.
            db.withTransaction {
                FiscalSaleWriter(db).invoice(config, sale, items, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150))),
                    FiscalSaleQuote.calculate(items, 1150), seller, "local-admin", "shift-1")
            }
            sale.id
        }
    }
}
