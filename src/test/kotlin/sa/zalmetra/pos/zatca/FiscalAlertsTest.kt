package sa.zalmetra.pos.zatca

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FiscalAlertsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aPhaseTwoUnitNotLinkedHereRaisesOneCriticalAlertOnce() = runBlocking(Dispatchers.IO) {
        AndroidKeyStoreStandIn.install()
        val db = AppDatabase.create(context)
        val issuance = FiscalIssuance(db, {
            SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName), { false }, { false }).completion()
        }, { false }, {})
        // As AppContainer builds it; without a licence Telegram is not granted.
        val alerts = FiscalAlertCenter(db, issuance::monitor) { false }
        db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO"))

        val raised = alerts.refresh(1_000L)
        assertEquals(listOf("unit-not-ready" to "CRITICAL"), raised.map { it.key to it.level })
        assertEquals("NONE", raised.single().telegram)
        assertEquals(emptyList<Any>(), alerts.refresh(2_000L))
        assertEquals(listOf("unit-not-ready"), issuance.activeAlerts().first().map { it.key })
        db.close()
    }
}
