/*
 * Runs the scheduled backup to the picked folder as a platform JobService: a persisted daily check
 * that calls ScheduledBackup.runDue, which itself decides whether a copy is due (every 1, 7 or 30
 * days). schedule cancels the job when backups are off.
 */
package sa.zalmetra.pos.backup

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

class BackupJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            try {
                (application as SmcoPosApplication).container.scheduledBackup.runDue()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The failure is already recorded in the backup status; the next period retries.
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean =
        running?.cancel().let { true }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val PERIODIC = 7342

        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!enabled) {
                scheduler.cancel(PERIODIC)
                return
            }
            scheduler.schedule(
                JobInfo.Builder(PERIODIC, ComponentName(context, BackupJob::class.java))
                    .setPersisted(true)
                    .setRequiresStorageNotLow(true)
                    .setPeriodic(24L * 60 * 60 * 1000)
                    .build(),
            )
        }
    }
}
