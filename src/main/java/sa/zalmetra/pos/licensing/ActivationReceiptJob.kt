/*
 * Flushes pending activation receipts in the background with JobScheduler. `schedule` queues the
 * job only while receipts are pending. Each run tries to flush them on a coroutine and then
 * reports completion. It asks for a reschedule whenever receipts are still pending, whether or not
 * the flush threw.
 */
package sa.zalmetra.pos.licensing

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication

class ActivationReceiptJob : JobService() {
    /**
     * SupervisorJob keeps one failed task from cancelling the scope. The scope lives until
     * `onDestroy`.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var task: Job? = null
    /**
     * Returning true tells the system the work continues asynchronously. That is why `jobFinished`
     * must be called once the coroutine ends.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        task = scope.launch {
            val reschedule = try {
                val app = application as SmcoPosApplication
                OnlineActivation(
                    applicationContext,
                    app.container.activation,
                ).flushApplied()
                // Rescheduling depends only on whether any receipt is still pending after the
                // flush.
                ActivationReceipts(applicationContext).pending().isNotEmpty()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a stopped job never calls `jobFinished`.
                throw e
            } catch (_: Exception) {
                // Receipts still pending make the job reschedule.
                ActivationReceipts(applicationContext).pending().isNotEmpty()
            }
            jobFinished(
                params,
                reschedule,
            )
        }
        return true
    }

    /**
     * Returning true asks the system to retry the job later.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        return true
    }

    override fun onDestroy() {
        // Cancels any running flush when the service is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun schedule(context: Context) {
            // With nothing pending, no job is queued.
            if (ActivationReceipts(context).pending().isEmpty()) return
            // Scheduling with the same job id replaces any pending job that has that id. The job
            // needs some network and starts after at least 30 seconds. Retries back off
            // exponentially from 30 seconds (30 s, 60 s, 120 s, and so on). A persisted job
            // survives reboots.
            context.getSystemService(JobScheduler::class.java)
                .schedule(
                    JobInfo.Builder(
                        7446,
                        ComponentName(context, ActivationReceiptJob::class.java),
                    )
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(30_000)
                        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .setPersisted(true)
                        .build(),
                )
        }
    }
}
