/*
 * Runs due cloud backups as a platform JobService and manages two jobs: a persisted 12-hour
 * periodic check and a one-shot delayed retry. Both jobs need a suitable network and storage that
 * is not low. The work runs in a coroutine on the IO dispatcher, and the service reports
 * completion itself when that coroutine ends. schedule cancels both ids before adding them again,
 * so calling it with new settings replaces the jobs rather than duplicating them.
 */
package sa.zalmetra.pos.backup

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication

/** يشغّل النسخ الاحتياطي المستحق ويجدول التحقق الدوري والمحاولة المؤجلة. */
class CloudBackupJob : JobService() {
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later runs; the scope lives
     * until onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Only the latest launch is kept, so onStopJob can cancel it.
        running = scope.launch {
            try {
                (application as SmcoPosApplication).container.cloudBackup.runDue()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not swallow it.
                throw e
            } catch (_: Exception) {
                // يُتجاهل الفشل هنا؛ لا يُطلب من النظام إعادة جدولة المهمة.
            } finally {
                // Runs on success, failure and cancellation alike, and always tells the system not
                // to reschedule this run.
                jobFinished(params, false)
            }
        }
        // Returning true means the work continues asynchronously until jobFinished is called.
        return true
    }

    /**
     * Cancels the running coroutine and always returns true, which asks the system to reschedule a
     * job it stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean =
        running?.cancel().let { true }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val PERIODIC = 7343
        private const val RETRY = 7344

        /**
         * Shared settings for both job ids: the job survives a reboot and needs storage that is
         * not low. It requires an unmetered network when wifi is set and any network otherwise.
         */
        private fun builder(context: Context, id: Int, wifi: Boolean): JobInfo.Builder =
            JobInfo.Builder(id, ComponentName(context, CloudBackupJob::class.java))
                .setPersisted(true)
                .setRequiredNetworkType(
                    if (wifi) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY,
                )
                .setRequiresStorageNotLow(true)

        fun schedule(context: Context, enabled: Boolean, wifi: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            scheduler.cancel(PERIODIC)
            scheduler.cancel(RETRY)
            if (!enabled) return
            scheduler.schedule(
                builder(context, PERIODIC, wifi)
                    .setPeriodic(12L * 60 * 60 * 1000)
                    .build(),
            )
            // Besides the periodic job, a retry about one second out gives a prompt first run.
            retry(context, wifi, 1_000)
        }

        fun retry(context: Context, wifi: Boolean, delay: Long) {
            context.getSystemService(JobScheduler::class.java).schedule(
                builder(context, RETRY, wifi)
                    .setMinimumLatency(delay.coerceAtLeast(1_000))
                    .build(),
            )
        }

        fun networkAllowed(context: Context, wifi: Boolean): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // No active network, or no capabilities for it, counts as not allowed.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            // Requires internet capability that the system has validated. With wifi set, the
            // network must also be unmetered, matching the constraint used when scheduling.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                (!wifi || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        }

        fun rescheduleIfConfigured(context: Context) {
            val prefs = context.getSharedPreferences("google-drive-backup", Context.MODE_PRIVATE)
            // Backups count as configured when the stored day count is positive; the wifi-only
            // setting defaults to true when it is absent.
            if (prefs.getInt("days", 0) > 0) {
                schedule(context, true, prefs.getBoolean("wifi", true))
            }
        }
    }
}
