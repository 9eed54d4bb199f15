package sa.zalmetra.pos.ui

import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.OnboardingTest
import sa.zalmetra.pos.zatca.SandboxVault
import sa.zalmetra.pos.zatca.SimulationOnboarding
import sa.zalmetra.stubs.FiscalAuthorityStandIn

// The e-invoicing screens on the app's own container, as the management screen shows them.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class FiscalPanesTest {
    private var authority: FiscalAuthorityStandIn? = null

    @After
    fun stop() { authority?.close() }

    @Test
    fun aTrialDeviceGetsTheLicenceNoticeInsteadOfTheSetup() {
        val viewModel = signedInAdmin()
        val userId = viewModel.currentUser.value!!.id
        val pane = ReportScreen { FiscalModePane(viewModel.fiscalModes, userId, viewModel.fiscalIssuance) }
        pane.text("التجربة المجانية للمبيعات العادية فقط. إعداد ضريبة القيمة المضافة مستقل؛ الفوترة الإلكترونية تحتاج تفعيل الترخيص.")
        assertFalse("حفظ التجهيز فقط" in pane.texts())
        // Nothing was written for the fiscal mode.
        assertEquals("NORMAL", runBlocking(Dispatchers.IO) { reportsContainer.database.fiscalDao().get()?.activeMode ?: "NORMAL" })
    }

    @Test
    fun queueReportSendsThePendingInvoiceToTheAuthority() {
        authority = FiscalAuthorityStandIn().use()
        goOnline()
        val context = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
        val db = reportsContainer.database
        val issuance = reportsContainer.fiscalIssuance
        val unit = UUID.randomUUID().toString()
        val sale = SalesInvoiceEntity(id = UUID.randomUUID().toString(), invoiceNumber = "S-1", invoiceDateUtc = System.currentTimeMillis(),
            status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150,
            paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "admin")
        runBlocking(Dispatchers.IO) {
            // A simulation unit linked through the stand-in, and one sealed phase-two invoice waiting in the queue.
            val onboarding = SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName))
            onboarding.prepare(OnboardingTest.profile(unit))
            onboarding.requestCertificate("123456".toCharArray())
            onboarding.completion().run { prepare(OnboardingTest.address()); runChecks(); requestFinal() }
            db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO", unitId = unit,
                sellerName = "متجر الاختبار", vatNumber = "300000000000003", address = "الرياض", sellerIdentifier = "1010010000", eligibilityConfirmed = true))
            val config = db.fiscalDao().get()!!
            val product = ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)
            db.catalogDao().upsertProducts(listOf(product))
            db.salesDao().insertInvoice(sale)
            db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", sale.id, "CASH", 1150)))
            db.salesDao().markFiscal(sale.id, "PHASE_TWO")
            val items = listOf(CartItem(product))
            val seller = issuance.seller(config)
            db.withTransaction {
                FiscalSaleWriter(db).invoice(config, sale, items, listOf(PaymentDraft(PaymentMethod.CASH, Money(1150))),
                    FiscalSaleQuote.calculate(items, 1150), seller, "admin", "shift-1")
            }
        }
        val pane = ReportScreen { FiscalQueueReportCard(issuance) }
        pane.containing("غير موقعة 1")
        pane.tap("توقيع وإرسال المعلّق الآن")
        pane.containing("مقبولة 1", seconds = 30)
        assertEquals("REPORTING", runBlocking(Dispatchers.IO) { db.fiscalTransmission().packet(sale.id)?.endpointKind })
    }
}
