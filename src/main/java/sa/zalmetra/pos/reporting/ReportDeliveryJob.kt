/*
 * Background JobService that retries pending closing-report deliveries once any network is
 * available. schedule registers a persisted job with exponential backoff. onStartJob returns true
 * because the work continues in a coroutine on the IO scope, which calls jobFinished when it is
 * done.
 */
package sa.zalmetra.pos.reporting

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication

class ReportDeliveryJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            // The result of retryPending is passed as the reschedule flag, and any exception is
            // treated as true, so a failed run is retried with backoff.
            val done = runCatching { (application as SmcoPosApplication).container.closingReportService.retryPending(false) }.getOrDefault(true)
            jobFinished(params, done)
        }
        return true
    }
    /**
     * Cancelling the coroutine and returning true asks the scheduler to run the job again later.
     */
    override fun onStopJob(params: JobParameters): Boolean { running?.cancel(); return true }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Because the job id is fixed, each call replaces the previously scheduled job instead
            // of adding another; backoff starts at 30 seconds.
            scheduler.schedule(JobInfo.Builder(7341, ComponentName(context, ReportDeliveryJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
        }
    }
}
