/*
 * Drives FiscalDiagnostics end to end against a server that records the reports it gets and can be
 * made to fail. The objects are wired as the application wires them. The test then walks consent,
 * a failed send, a retry, a suppressed repeat and withdrawal in one ordered sequence. Each step
 * depends on the stored report state that the step before it left.
 */
package sa.zalmetra.pos.support

import android.app.Application
import android.app.job.JobScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.licensing.device
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.SandboxVault
import sa.zalmetra.pos.zatca.SimulationOnboarding
import sa.zalmetra.stubs.DiagnosticsStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FiscalDiagnosticsTest {
    private val app = device()
    private val server = DiagnosticsStandIn().use()
    // As AppContainer builds them.
    private val activation = ActivationManager(app)
    private val db = AppDatabase.create(app)
    // FiscalIssuance(app, db) { activation.productionLicensed() }, less its dispatch job (the start).
    private val issuance = FiscalIssuance(db, {
        // Completion is read from a fresh SandboxVault named by the device environment, and the
        // remaining two lambdas answer false and do nothing.
        SimulationOnboarding(SandboxVault(app, DeviceEnvironment.get(app).vaultName), { false }, { activation.productionLicensed() }).completion()
    }, { false }, {})
    private val diagnostics = FiscalDiagnostics(app, db, activation, issuance)

    @After
    fun tearDown() { server.close(); db.close() }

    @Test
    fun consentSendNowAndTheJob() = runBlocking {
        runBlocking(Dispatchers.IO) {
            // The user with id and username "admin" is the one passed to configure and sendNow
            // below.
            db.securityDao().upsertUser(UserEntity("admin", "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*"))
            // A till that worked in phase two and has no usable unit on this device.
            db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO"))
        }
        // Before consent, sendNow throws; runCatching captures the refusal message instead of
        // failing the test.
        assertEquals("فعّل الموافقة أولًا", runCatching { diagnostics.sendNow("admin") }.exceptionOrNull()?.message)
        diagnostics.configure("admin", true)
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Giving consent leaves a job pending in JobScheduler under this id, and withdrawing it
        // removes the job again.
        assertNotNull(scheduler.getPendingJob(7361))

        // With failNext set to 1 the next send fails, yet the report is kept, and a later sendNow
        // delivers it.
        server.failNext.set(1)
        assertEquals("التقرير محفوظ؛ سيُعاد عند توفر الاتصال دون التأثير على البيع", diagnostics.sendNow("admin"))
        // The periodic run waits for the retry time; send now does not.
        assertEquals("التقرير محفوظ للمحاولة لاحقًا", diagnostics.runDue())
        assertEquals("تم إرسال تقرير مختصر للدعم", diagnostics.sendNow("admin"))
        // single() also proves that only the successful delivery reached the server.
        val report = server.received.single()
        assertEquals(activation.request, report.getString("deviceId"))
        // A UNIT flag is present because the PHASE_TWO config was set up with no usable unit.
        assertTrue(report.getJSONObject("summary").getJSONArray("flags").toString().contains("UNIT"))
        // The same state is not reported twice.
        assertEquals("لا توجد مشاكل ضريبية جديدة لإرسالها", diagnostics.runDue())

        diagnostics.configure("admin", false)
        assertNull(scheduler.getPendingJob(7361))
        // Once consent is off, runDue sends nothing and only reports that sending is stopped.
        assertEquals("إرسال التشخيص متوقف", diagnostics.runDue())
    }
}
