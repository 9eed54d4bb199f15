/*
 * Walks SimulationOnboarding against the authority with AndroidKeyStoreStandIn installed. It
 * prepares a CSR from a profile, requests a compliance certificate with a code, runs the
 * completion's checks, then requests the unit certificate and renews it. Each state string
 * asserted marks how far the flow has got, so the steps must run in this order. A second test
 * shows production linking refused without a licence, with the state left where it was.
 */
package sa.zalmetra.pos.zatca

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.stubs.AndroidKeyStoreStandIn
import sa.zalmetra.stubs.FiscalAuthorityStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var authority: FiscalAuthorityStandIn

    @Before
    fun start() {
        // Installed in @Before, so it is in place before any vault or onboarding object is built.
        AndroidKeyStoreStandIn.install()
        authority = FiscalAuthorityStandIn().use()
    }

    @After
    fun stop() = authority.close()

    @Test
    fun linksAUnitThroughComplianceChecksToAUnitCertificateAndRenewsIt() {
        val onboarding = SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName))
        // A random unit id keeps every run's unit distinct.
        onboarding.prepare(profile(UUID.randomUUID().toString()))
        assertEquals("CSR_READY", onboarding.state())
        onboarding.requestCertificate("123456".toCharArray())
        assertEquals("COMPLIANCE_CSID_RECEIVED", onboarding.state())

        val completion = onboarding.completion()
        completion.prepare(address())
        completion.runChecks()
        // After runChecks, the summary lists six samples and marks the compliance checks complete.
        assertEquals(6, completion.summary().getJSONArray("samples").length())
        assertTrue(completion.summary().getBoolean("complianceChecksComplete"))
        completion.requestFinal()
        assertEquals("UNIT_READY", completion.state())
        val before = completion.unitCertificateNotAfter()

        // Renewal with a new code ends APPLIED and keeps the unit ready, and the VAT number from
        // the profile comes back in the verified company data.
        completion.renew("654321".toCharArray())
        assertEquals("APPLIED", completion.renewalState())
        assertEquals("UNIT_READY", completion.state())
        assertEquals("300000000000003", completion.verifiedCompanyData().first.vat)
        // Only the presence of both certificate end dates is checked; they are not compared.
        assertTrue(before != null && completion.unitCertificateNotAfter() != null)
    }

    @Test
    fun productionLinkingNeedsTheLicence() {
        // productionAllowed answers false, so the licence check fails for the production vault.
        val production = SimulationOnboarding(SandboxVault(context, ZatcaEnvironment.PRODUCTION.vaultName), productionAllowed = { false })
        production.prepare(profile(UUID.randomUUID().toString()))
        val refusal = assertThrows(IllegalArgumentException::class.java) { production.requestCertificate("123456".toCharArray()) }
        assertTrue(refusal.message!!.contains("ترخيص"))

        // The refusal leaves the state at CSR_READY, as it was before the request.
        assertEquals("CSR_READY", production.state())
    }

    companion object {
        /**
         * profile and address are shared with the phase-two dispatch test, which links its unit
         * the same way.
         */
        fun profile(unit: String) = SimulationProfile(unit, "POS-1", "متجر الاختبار", "300000000000003", "الفرع الرئيسي", "الرياض", "تجزئة")
        fun address() = SimulationAddress("شارع الملك فهد", "العليا", "الرياض", "1234", "12345", "1010010000")
    }
}
