package sa.zalmetra.pos.zatca

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity

@RunWith(RobolectricTestRunner::class)
class FiscalAlertsTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()

    // The start runs the same alerts once it reads PHASE_TWO; whichever runs first, the alert is
    // raised once and notified once, and without a licence Telegram is not granted.
    @Test
    fun aPhaseTwoUnitNotLinkedHereRaisesOneCriticalAlertNotifiedOnce() = runBlocking(Dispatchers.IO) {
        val c = app.container
        c.database.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_TWO", requestedMode = "PHASE_TWO", minimumMode = "PHASE_TWO"))
        c.runFiscalAlerts()
        c.runFiscalAlerts()
        // A run of the start's that raised it first may still be marking it notified.
        repeat(50) { if (c.database.fiscalAlerts().active().singleOrNull()?.notified != true) Thread.sleep(100) }

        val active = c.database.fiscalAlerts().active().single()
        assertEquals(listOf("unit-not-ready", "CRITICAL", true, "NONE"), listOf(active.key, active.level, active.notified, active.telegram))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(active.message), posted.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }
}
