/*
 * Runs the Telegram query poll as a periodic Android JobScheduler job. schedule registers or
 * cancels job id 7345. When the system starts the job, onStartJob launches a coroutine on the IO
 * scope that checks access through the application container, polls, and then calls jobFinished.
 * onStopJob cancels that coroutine, and onDestroy cancels the whole scope.
 */
package sa.zalmetra.pos.reporting

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication

// ROLE: Scheduled runner that polls Telegram queries when access allows it.
class TelegramQueryJob : JobService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        job = scope.launch {
            try {
                val container = (application as SmcoPosApplication).container
                if (container.telegramAccess.queriesAllowed()) {
                    container.telegramQueries.poll(0)
                }
            } catch (e: CancellationException) {
                // Rethrowing lets a cancel from onStopJob or onDestroy end the coroutine without
                // reaching jobFinished.
                throw e
            } catch (_: Exception) {
                // Errors are ignored so the job still finishes.
            }
            // False asks for no retry of this run; the periodic schedule still triggers the next
            // one.
            jobFinished(params, false)
        }
        // True tells the system the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // True asks the system to reschedule the interrupted run.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        // ROLE: Schedule or cancel the periodic Telegram poll.
        // CORE: Runs every 15 minutes with any network, persisted across reboots.
        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!enabled) {
                scheduler.cancel(7345)
                return
            }
            scheduler.schedule(
                JobInfo.Builder(7345, ComponentName(context, TelegramQueryJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60_000L)
                    .build()
            )
        }
    }
}
