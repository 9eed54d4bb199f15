/*
 * Repeats until its coroutine is cancelled: refresh activation, pass the current commercial status
 * to menu access, publish the resulting visibility, poll Telegram queries when allowed, then wait.
 */
package sa.zalmetra.pos

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import sa.zalmetra.pos.menu.MenuVisibility

/** يُجدّد الترخيص والقائمة وأوامر Telegram كل خمس ثوانٍ. */
internal class LicenseRefreshLoop(private val activity: MainActivity) {
    suspend fun run() {
        while (true) {
            val c = (activity.application as SmcoPosApplication).container
            c.activation.refresh()
            c.menuAccess.observe(c.commercialAccess.currentStatus())
            MenuVisibility.licensed = c.menuAccess.visible()
            try {
                if (c.telegramAccess.queriesAllowed()) c.telegramQueries.poll()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine still ends the loop, because the
                // generic catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // فشل استعلام Telegram لا يوقف الحلقة
            }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 5_000L
    }
}
