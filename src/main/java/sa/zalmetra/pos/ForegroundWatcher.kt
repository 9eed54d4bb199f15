/*
 * Sends an immediate foreground signal and then a periodic heartbeat to the customer workspace,
 * suspending until the calling coroutine is cancelled.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.delay
import sa.zalmetra.pos.followup.CustomerWorkspace

/** ما دامت مساحة العميل مرتبطة يُستدعى foreground() فورًا ثم كل 30 ثانية. */
internal class ForegroundWatcher(private val workspace: CustomerWorkspace) {
    suspend fun onForeground(inForeground: Boolean) {
        // A false flag returns at once and sends nothing.
        if (!inForeground) return
        workspace.foreground()
        while (true) {
            delay(FOREGROUND_HEARTBEAT_MILLIS)
            workspace.foreground()
        }
    }

    private companion object {
        const val FOREGROUND_HEARTBEAT_MILLIS = 30_000L
    }
}
