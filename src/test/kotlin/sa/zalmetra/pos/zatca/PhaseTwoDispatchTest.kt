package sa.zalmetra.pos.zatca

import android.app.Application
import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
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
import sa.zalmetra.stubs.AndroidKeyStoreStandIn
import sa.zalmetra.stubs.FiscalAuthorityStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhaseTwoDispatchTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var authority: FiscalAuthorityStandIn

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        authority = FiscalAuthorityStandIn().use()
    }

    @After
    fun stop() = authority.close()

    // As the device assembly builds it, on a device that is online; dispatch requests are counted.
    private fun issuance(db: AppDatabase, scheduled: MutableList<Unit>) = FiscalIssuance(db, {
        SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName), { true }, { false }).completion()
    }, { true }, { scheduled += Unit })

    @Test
    fun sealsAndReportsASimplifiedInvoiceThroughTheQueue() = runBlocking(Dispatchers.IO) {
        val unit = UUID.randomUUID().toString()
        val onboarding = SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName))
        onboarding.prepare(OnboardingTest.profile(unit))
        onboarding.requestCertificate("123456".toCharArray())
        onboarding.completion().run { prepare(OnboardingTest.address()); runChecks(); requestFinal() }

        // A phase-two unit activated while licensed; its queue is sent without a licence in simulation.
        val db = AppDatabase.create(context)
        db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO", unitId = unit,
            sellerName = "متجر الاختبار", vatNumber = "300000000000003", address = "الرياض", sellerIdentifier = "1010010000", eligibilityConfirmed = true))
        val config = db.fiscalDao().get()!!
        val scheduled = mutableListOf<Unit>()
        val issuance = issuance(db, scheduled)
        val product = ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)
        db.catalogDao().upsertProducts(listOf(product))
        val sale = SalesInvoiceEntity(id = UUID.randomUUID().toString(), invoiceNumber = "S-1", invoiceDateUtc = System.currentTimeMillis(),
            status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150,
            paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "admin")
        db.salesDao().insertInvoice(sale)
        db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", sale.id, "CASH", 1150)))
        db.salesDao().markFiscal(sale.id, "PHASE_TWO")
        val items = listOf(CartItem(product))
        val seller = issuance.seller(config)
        db.withTransaction {
            FiscalSaleWriter(db).invoice(config, sale, items, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150))),
                FiscalSaleQuote.calculate(items, 1150), seller, "admin", "shift-1")
        }
        assertEquals(1, issuance.status().unsealed)

        val status = issuance.sendPending()
        assertEquals(listOf(0, 0, 0, 1), listOf(status.unsealed, status.waiting, status.unknown, status.accepted))
        val packet = requireNotNull(db.fiscalTransmission().packet(sale.id))
        assertEquals(listOf(1L, ZatcaXml.GENESIS, "REPORTING"), listOf(packet.icv, packet.previousInvoiceHash, packet.endpointKind))
        // The receipt QR is the signed document's, with hash, signature and key tags.
        val receipt = requireNotNull(issuance.receipt(sale.id))
        assertTrue(receipt.simulation)
        assertEquals(ZatcaXml.reference(ZatcaXml.parse(String(packet.signedXml)), "QR"), receipt.qr)
        db.close()
    }
}
