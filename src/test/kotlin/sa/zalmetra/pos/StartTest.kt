/*
 * Checks that the real application object builds its container and that a fresh install reports
 * trial mode once licensing has loaded.
 */
package sa.zalmetra.pos

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.licensing.CommercialMode

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theApplicationBuildsItsContainerAndANewDeviceIsInTrial() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
        // Waits up to 20 seconds for the first status that has left LOADING, then compares only
        // that one value.
        val status = withTimeout(20_000) { app.container.commercialAccess.status.first { it.mode != CommercialMode.LOADING } }
        assertEquals(CommercialMode.TRIAL, status.mode)
    }
}
