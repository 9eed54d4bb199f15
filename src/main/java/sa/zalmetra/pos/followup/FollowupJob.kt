/*
 * Keeps follow-up reports flowing while the cashier screen is closed: a periodic JobScheduler job
 * (every 15 minutes, with a network) that runs one FollowupService.tick, and is cancelled when the
 * binding is not configured. FollowupTickLoop does the same every few seconds while the screen is
 * open.
 */
package sa.zalmetra.pos.followup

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
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.backup.BackupService

class FollowupJob : JobService() {
    private var running: Job? = null

    companion object {
        private const val PERIODIC = 7392

        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!enabled) {
                scheduler.cancel(PERIODIC)
                return
            }
            if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(
                JobInfo.Builder(PERIODIC, ComponentName(context, FollowupJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L)
                    .setPersisted(true)
                    .build()
            )
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        running = CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!BackupService.recoveryRequired) (application as SmcoPosApplication).container.followup.tick()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // tick records its own failures in the status; the next period tries again.
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters) = true.also { running?.cancel() }
}
