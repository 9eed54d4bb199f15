/*
 * Refreshes the customer workspace every 15 minutes through JobScheduler, and skips the refresh
 * while BackupService.recoveryRequired is set. schedule registers the job once. onStartJob runs
 * the refresh on an IO coroutine kept in running, and onStopJob cancels it.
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.backup.BackupService

class CustomerCatalogJob : JobService() {
    private var running: Job? = null
    companion object { fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // The job is scheduled only when job 7391 is not already pending, so repeated calls keep
        // the existing periodic job.
        if (scheduler.getPendingJob(7391) == null) scheduler.schedule(JobInfo.Builder(7391, ComponentName(context, CustomerCatalogJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).setPersisted(true).build())
    } }
    // A failed refresh asks the scheduler to retry; cancellation and errors propagate without a retry.
    override fun onStartJob(params: JobParameters): Boolean { running = CoroutineScope(Dispatchers.IO).launch { var reschedule = false; try { if (!BackupService.recoveryRequired) (application as SmcoPosApplication).container.customerWorkspace.refresh() } catch (error: CancellationException) { throw error } catch (error: Exception) { reschedule = true } finally { if (isActive) jobFinished(params, reschedule) } }; return true }
    /**
     * Returning true asks the scheduler to run the stopped job again.
     */
    override fun onStopJob(params: JobParameters) = true.also { running?.cancel() }
}
