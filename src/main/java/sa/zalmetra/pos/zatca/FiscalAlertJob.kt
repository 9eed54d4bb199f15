/*
 * Keeps fiscal alerts moving when the app is not in front: a persisted JobScheduler run every
 * fifteen minutes calls the container's runFiscalAlerts, which refreshes the alerts, posts the new
 * ones as local notifications through notify and queues them for Telegram when granted. notify
 * returns the keys it posted, so alerts that could not be shown stay unmarked for the next run.
 */
package sa.zalmetra.pos.zatca

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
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
import sa.zalmetra.pos.R
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalAlertEntity
import sa.zalmetra.shared.tr

class FiscalAlertJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            runCatching { (application as SmcoPosApplication).container.runFiscalAlerts() }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val PERIODIC = 7353
        private const val CHANNEL = "fiscal-alerts"

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Like the dispatch job, an existing periodic job is left alone so its period does
            // not restart.
            if (scheduler.getPendingJob(PERIODIC) == null) {
                scheduler.schedule(
                    JobInfo.Builder(PERIODIC, ComponentName(context, FiscalAlertJob::class.java))
                        .setPersisted(true)
                        .setPeriodic(15L * 60L * 1_000L)
                        .build()
                )
            }
        }

        fun notify(context: Context, candidates: List<FiscalAlertEntity>): List<String> {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (candidates.isEmpty() || !manager.areNotificationsEnabled()) return emptyList()
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, tr("تنبيهات الفوترة الإلكترونية"), NotificationManager.IMPORTANCE_DEFAULT)
            )
            return candidates.map { alert ->
                manager.notify(
                    alert.key, 7353,
                    Notification.Builder(context, CHANNEL)
                        .setContentTitle(tr("تنبيه الفوترة الإلكترونية"))
                        .setContentText(alert.message)
                        .setStyle(Notification.BigTextStyle().bigText(alert.message))
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .build()
                )
                alert.key
            }
        }
    }
}
