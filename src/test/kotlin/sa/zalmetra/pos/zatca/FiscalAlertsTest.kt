package sa.zalmetra.pos.zatca

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity

@RunWith(RobolectricTestRunner::class)
class FiscalAlertsTest {
    private val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container

    @Test
    fun aPhaseTwoUnitNotLinkedHereRaisesOneCriticalAlertOnce() = runBlocking(Dispatchers.IO) {
        // The app's own alert centre: without a licence Telegram is not granted.
        val db = container.database
        val issuance = container.fiscalIssuance
        val alerts = container.fiscalAlerts
        db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO"))

        val raised = alerts.refresh(1_000L)
        assertEquals(listOf("unit-not-ready" to "CRITICAL"), raised.map { it.key to it.level })
        assertEquals("NONE", raised.single().telegram)
        assertEquals(emptyList<Any>(), alerts.refresh(2_000L))
        assertEquals(listOf("unit-not-ready"), issuance.activeAlerts().first().map { it.key })
    }
}
