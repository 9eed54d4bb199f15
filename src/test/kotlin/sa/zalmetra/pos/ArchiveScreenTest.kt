package sa.zalmetra.pos

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.NumberSequenceEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.licensing.CommercialAccess
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.OnboardingTest
import sa.zalmetra.pos.zatca.PhaseTwoDispatchTest.Companion.online
import sa.zalmetra.pos.zatca.PhaseTwoDispatchTest.Companion.pendingInvoice
import sa.zalmetra.pos.zatca.SandboxVault
import sa.zalmetra.pos.zatca.SimulationOnboarding
import sa.zalmetra.pos.zatca.ZatcaXml
import sa.zalmetra.stubs.FiscalAuthorityStandIn
import sa.zalmetra.stubs.TcpPrinterStandIn

// A device past its trial starts on the read-only archive.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ArchiveScreenTest {
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() = closing.forEach { it.close() }

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Signs in on the archive's sign-in screen with the first admin's PIN. */
    private fun Screen.signIn() {
        type(field("الرقم السري"), "1234")
        tap("دخول")
        text("السجلات — للقراءة فقط")
    }

    @Test
    fun afterTheHundredthTrialInvoiceASaleIsBrowsedAndReprintedButNotRefunded() {
        val printer = TcpPrinterStandIn().also { closing += it }
        var screen = Screen.launch()
        screen.firstAdmin()
        // One sale from the screen, then the trial counter at its limit, as the hundredth invoice leaves it.
        screen.openShiftWithTea("0")
        screen.tap("شاي")
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
        val db = screen.container.database
        io {
            db.programsDao().saveSequence(NumberSequenceEntity(CommercialAccess.TRIAL_KEY, CommercialAccess.LIMIT))
            db.printingDao().upsertPrinter(PrinterEntity("cashier", "Front", "CASHIER", "TCP", "127.0.0.1", printer.port))
        }
        screen.controller.pause().stop().destroy()
        screen = Screen.launch()
        screen.signIn()
        screen.text("انتهت تجربة 100 فاتورة. بياناتك محفوظة ومتاحة للقراءة؛ فعّل الجهاز لمتابعة العمل.")
        val sale = io { screen.container.repository.recentInvoices.first().single() }
        val total = Money(sale.grandTotalMinor).format()
        screen.tap("فاتورة ${sale.invoiceNumber} • $total")
        screen.tap("إعادة الطباعة")
        assertTrue(requireNotNull(printer.nextJob()).isNotEmpty())
        // A refund is a write: refused, and the sale stays as it was.
        screen.tap("استرجاع الفاتورة كاملة")
        screen.tap("تأكيد الاسترجاع")
        screen.text("انتهت تجربة 100 فاتورة؛ الفواتير متاحة للقراءة. فعّل الجهاز لإجراء عمليات جديدة.")
        assertNull(io { db.salesDao().findInvoice(sale.id) }!!.refundedAtUtc)
        screen.tap("إغلاق")

        screen.tap("التقارير")
        screen.text("عدد الفواتير")
        assertTrue(total in screen.texts())
        screen.tap("الفوترة الإلكترونية")
        screen.text("تقرير طابور الفوترة")
        assertFalse(screen.has("نقطة البيع"))
        screen.tap("تفعيل الجهاز")
        screen.text("رجوع")
        assertEquals(1, io { db.salesDao().invoiceCount() })
    }

    // A phase-two unit is fiscal history: an unlicensed device with one starts read-only, and its
    // archive still sends the queued invoice to the authority.
    @Test
    fun aDeviceWithFiscalHistorySendsItsQueueFromTheArchive() {
        closing += FiscalAuthorityStandIn().use()
        online()
        val sale = pendingInvoice(ApplicationProvider.getApplicationContext<SmcoPosApplication>().container)
        val screen = Screen.launch()
        // The archive's sign-in creates the first admin on a device without users.
        screen.firstAdmin(signedIn = "السجلات — للقراءة فقط")
        screen.tap("الفوترة الإلكترونية")
        screen.find(what = "one unsealed invoice") { screen.texts().any { it.startsWith("غير موقعة 1 •") } }
        screen.tap("توقيع وإرسال المعلّق الآن")
        screen.find(30, "the accepted invoice") { screen.texts().any { it.endsWith("• مقبولة 1") } }
        assertEquals("REPORTING", io { screen.container.database.fiscalTransmission().packet(sale)?.endpointKind })
    }

    // The unit's certificate lapses while the device is offline with a sealed invoice, and the unit
    // is linked again: the authority refuses the invoice signed under the replaced certificate. The
    // archive shows the refusal and its issues; the admin's technical correction (a write, which the
    // archive leaves to the issuance) gives a replacement that the archive sends and the authority accepts.
    @Test
    fun anInvoiceSignedUnderALapsedCertificateIsRejectedAndItsTechnicalReplacementIsReported() {
        val authority = FiscalAuthorityStandIn().use().also { closing += it }
        val c = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
        val year = authority.lifetime
        authority.lifetime = 12_000
        val sale = pendingInvoice(c)
        // The receipt, printed offline, seals the invoice under the unit certificate.
        io { c.fiscalIssuance.receipt(sale) }
        val sealed = requireNotNull(io { c.database.fiscalTransmission().packet(sale) })
        Thread.sleep(maxOf(0, ZatcaXml.embeddedCertificate(String(sealed.signedXml)).notAfter.time + 1_000 - System.currentTimeMillis()))
        authority.lifetime = year
        io { c.fiscalIssuance.relinkSameUnit("انتهت الشهادة والجهاز بلا اتصال") }
        val context = RuntimeEnvironment.getApplication()
        val onboarding = SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName))
        onboarding.requestCertificate("654321".toCharArray())
        onboarding.completion().run { prepare(OnboardingTest.address()); runChecks(); requestFinal() }
        online()

        val screen = Screen.launch()
        screen.firstAdmin(signedIn = "السجلات — للقراءة فقط")
        screen.tap("الفوترة الإلكترونية")
        screen.tap("توقيع وإرسال المعلّق الآن")
        screen.find(30, "the rejected invoice") { screen.texts().any { "• مرفوضة 1 • مقبولة 0" in it } }
        screen.tap("مراجعة الرفض وتصحيحه")
        assertTrue(screen.texts().any { "signature" in it })
        screen.tap(screen.last("إغلاق"))

        val admin = io { c.database.securityDao().observeUsers().first().single() }
        val replacement = io { c.fiscalIssuance.correctRejected(sale, "TECHNICAL", "أعيد ربط الوحدة بشهادة جديدة", admin.id) }
        screen.tap("توقيع وإرسال المعلّق الآن")
        screen.find(30, "the accepted replacement") { screen.texts().any { "• مرفوضة 0 • مقبولة 1" in it } }
        assertEquals("REPORTED", io { c.database.fiscalTransmission().lastEvent(replacement.id) }?.state)
        assertEquals(listOf(2L, sealed.invoiceHash), io { c.database.fiscalTransmission().packet(replacement.id) }!!.let { listOf(it.icv, it.previousInvoiceHash) })
    }
}
