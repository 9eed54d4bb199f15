/*
 * Checks that SimulationWipe cannot be scheduled for PHASE_TWO data when the current licence
 * carries no reset grant. available() reports false. A non-admin is refused on role before the
 * grant is looked at, an admin is refused on the missing grant, and neither call leaves the
 * pending-simulation-wipe marker in filesDir.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SimulationWipeTest {
    @Test
    fun wipeIsRefusedWithoutAResetGrant() {
        val app = device()
        val activation = ActivationManager(app)
        assertFalse(SimulationWipe.available("PHASE_TWO", activation, app))
        // Returns the message of the IllegalArgumentException that scheduleAndRestart throws for
        // the given admin flag.
        fun refusal(admin: Boolean) = assertThrows(IllegalArgumentException::class.java) {
            SimulationWipe.scheduleAndRestart(app, "PHASE_TWO", admin, activation)
        }.message
        // The role check comes first: without admin the grant message is never reached.
        assertEquals("حذف بيانات المحاكاة لمدير النظام فقط", refusal(false))
        assertEquals("لا يوجد إذن حذف من المالك في الترخيص الحالي", refusal(true))
        assertFalse(File(app.filesDir, "pending-simulation-wipe").exists())
    }
}
