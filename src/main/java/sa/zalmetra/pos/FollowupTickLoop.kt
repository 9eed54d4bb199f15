/*
 * Calls the container's followup.tick() in an endless loop with a fixed pause, stopping only when
 * its coroutine is cancelled or tick() throws.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.delay

/** يُشغّل المتابعة كل ثلاث ثوانٍ. */
internal class FollowupTickLoop(private val activity: MainActivity) {
    suspend fun run() {
        while (true) {
            (activity.application as SmcoPosApplication).container.followup.tick()
            delay(TICK_INTERVAL_MILLIS)
        }
    }

    private companion object {
        const val TICK_INTERVAL_MILLIS = 3_000L
    }
}
