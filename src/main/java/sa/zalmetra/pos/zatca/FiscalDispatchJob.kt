/*
 * Runs the sending of pending fiscal documents in the background through JobScheduler, then runs
 * fiscal alerts. schedule queues a one-off run that needs a network and, if none is pending, a
 * persisted run every fifteen minutes. Both kinds of run enter onStartJob. Each run works on an IO
 * coroutine scope that onDestroy cancels, and the status from sendPending decides whether the job
 * asks to be retried with backoff.
 */
package sa.zalmetra.pos.zatca

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication

class FiscalDispatchJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        val issuance = (application as SmcoPosApplication).container.fiscalIssuance
        scope.launch {
            // A send that throws becomes a null status, which means no retry below; the alerts
            // still run.
            val status = runCatching { issuance.sendPending() }.getOrNull()
            runCatching { (application as SmcoPosApplication).container.runFiscalAlerts() }
            // Retry only while documents are still waiting or unsealed and none are unknown or
            // retry-paused. For example, waiting 2, unknown 0 and retryPaused 0 gives a retry
            // after a backoff starting at 60 seconds.
            val needsRetry = status != null && (status.waiting > 0 || status.unsealed > 0) &&
                status.unknown == 0 && status.retryPaused == 0
            jobFinished(params, needsRetry)
        }
        // True tells JobScheduler the work goes on in the coroutine until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOW = 7351
        private const val PERIODIC = 7352

        fun schedule(context: Context) {
            FiscalAlertJob.schedule(context)
            val scheduler = context.getSystemService(JobScheduler::class.java)
            val component = ComponentName(context, FiscalDispatchJob::class.java)
            scheduler.schedule(
                JobInfo.Builder(NOW, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
            // Scheduling an existing id replaces that job, so the periodic job is added only when
            // it is absent, which keeps its period from restarting.
            if (scheduler.getPendingJob(PERIODIC) == null) {
                scheduler.schedule(
                    JobInfo.Builder(PERIODIC, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setPeriodic(15L * 60L * 1_000L)
                        .build()
                )
            }
        }
    }
}
