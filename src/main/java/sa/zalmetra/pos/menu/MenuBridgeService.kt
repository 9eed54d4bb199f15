/*
 * Runs the local menu bridge inside a foreground service. Each start command posts a
 * low-importance notification, promotes the service to a connected-device foreground service, and
 * then starts the container's menuBridge on a worker thread. A shared lock and the stopped flag
 * make start and stop exclusive, so a start that reaches the lock after onDestroy is skipped.
 */
package sa.zalmetra.pos.menu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlin.concurrent.thread
import sa.zalmetra.pos.R
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.shared.tr

internal class MenuBridgeService : Service() {
    private val lifecycleLock = Any()
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "local-menu",
                tr("اتصال المنيو المحلي"),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val notification = Notification.Builder(this, "local-menu")
            .setContentTitle(tr("SMCO • استقبال المنيو"))
            .setContentText(tr("الاتصال المحلي يعمل؛ أوقفه من إعدادات المنيو"))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .build()
        ServiceCompat.startForeground(
            this,
            8_787,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
        // The start call runs off the main thread, so onStartCommand returns without waiting for
        // it.
        thread {
            val bridge = (application as SmcoPosApplication).container.menuBridge
            runCatching {
                synchronized(lifecycleLock) {
                    if (!stopped) bridge.start()
                }
            }.onFailure {
                // The error message is shown through the bridge's status. stopSelf then leads to
                // onDestroy, which calls stop.
                bridge.status.value = tr("تعذر بدء الاتصال: {0}", it.message.orEmpty())
                stopSelf()
            }
        }
        // The system does not recreate the service after killing it, so the bridge starts again
        // only on a new start request.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        synchronized(lifecycleLock) {
            stopped = true
            (application as SmcoPosApplication).container.menuBridge.stop()
        }
        super.onDestroy()
    }
}
