/*
 * Runs FiscalDiagnostics.runDue every few hours through JobScheduler while the owner's consent
 * stands; schedule cancels the job when consent is withdrawn. The queued report waits for a
 * network connection.
 */
package sa.zalmetra.pos.support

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

class FiscalDiagnosticsJob : JobService() {
    private var running: Job? = null

    companion object {
        private const val PERIODIC = 7361

        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!enabled) {
                scheduler.cancel(PERIODIC)
                return
            }
            if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(
                JobInfo.Builder(PERIODIC, ComponentName(context, FiscalDiagnosticsJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6L * 60 * 60_000L)
                    .setPersisted(true)
                    .build()
            )
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        running = CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!BackupService.recoveryRequired) (application as SmcoPosApplication).container.fiscalDiagnostics.runDue()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // runDue keeps the report queued with its retry time; the next period tries again.
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters) = true.also { running?.cancel() }
}
