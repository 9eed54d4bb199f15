/*
 * Checks that a fresh ActivationManager on the device from device() starts inactive, refuses three
 * malformed codes with a single message and records no licence.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivationManagerTest {
    private val app = device()

    @Test
    fun startsWithoutLoadableKeysAndRefusesEveryLicence() {
        val manager = ActivationManager(app)
        assertFalse(manager.activated.value)
        assertEquals("الجهاز غير مفعّل", manager.licenseDescription.value)
        // Three shapes of code are tried: SMCO2 and SMCT1 prefixes with a trailing dot part, and
        // an SMCO1 prefix without one; each gets the same refusal.
        for (code in listOf("SMCO2." + "A".repeat(90) + ".B", "SMCT1." + "A".repeat(120) + ".B", "SMCO1." + "C".repeat(100))) {
            val refusal = assertThrows(IllegalArgumentException::class.java) { manager.activate(code) }
            assertEquals("الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر", refusal.message)
        }
        assertFalse(manager.hasRecordedLicense())
    }
}
