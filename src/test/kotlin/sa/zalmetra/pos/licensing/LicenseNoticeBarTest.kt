/*
 * Shows that LicenseNoticeBar warns about a device clock running behind the last time the
 * licensing code recorded, while ActivationManager.notice() still reports stage NONE. The test
 * writes a last-seen time one day in the future, composes the bar in composeActivity(), lets the
 * main looper run, and counts the warning among the screen's semantics texts.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sa.zalmetra.pos.ui.LicenseNoticeBar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseNoticeBarTest {
    @Test
    fun clockBehindTheLastSeenTimeIsNoticed() {
        val app = device()
        // Writes a last-seen time one DAY_MS ahead of now, so the real clock reads a day behind
        // it.
        File(app.noBackupFilesDir, "smco-license-clock").writeText((System.currentTimeMillis() + ActivationManager.DAY_MS).toString())
        val activation = ActivationManager(app)
        assertEquals(LicenseStage.NONE, activation.notice().stage)
        val activity = composeActivity()
        activity.setContent { LicenseNoticeBar(activation) }
        // Ten idles of 50 ms advance the paused main looper by 500 ms, enough for Compose's
        // effects and frames to run.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // Exactly one warning line is expected, not a repeated one.
        assertEquals(1, screenTexts(activity).count { it.startsWith("⚠ ساعة الجهاز تبدو سابقة") })
    }
}
