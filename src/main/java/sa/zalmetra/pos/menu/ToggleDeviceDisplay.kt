/*
 * Turns a device's display on or off while a busy flag is raised. When enabling, it starts the
 * bridge service first. It then calls the bridge on the IO dispatcher, reloads the device list and
 * turns the bridge's result into notice feedback.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun toggleDeviceDisplay(
    enabled: Boolean,
    context: Context,
    device: JSONObject,
    displayBusy: MutableState<Boolean>,
    bridge: MenuBridge,
    devices: MutableState<List<JSONObject>>,
    displayNotice: MutableState<MenuDisplayFeedback?>,
) {
    displayBusy.value = true
    try {
        // The bridge service has to be running before a display can be switched on.
        if (enabled) {
            ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
        }
        val deviceId = device.getString("id")
        // getString throws when "id" is absent, so a device without an id ends in FAILED.
        val value = withContext(Dispatchers.IO) { bridge.setDisplay(deviceId!!, enabled) }
        devices.value = withContext(Dispatchers.IO) { bridge.store.devices() }
        displayNotice.value = awaitDisplayFeedback {
            bridge.displayResult(deviceId!!, value)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        displayNotice.value = MenuDisplayFeedback.FAILED
    } finally {
        // Cleared on every exit, cancellation included, so the busy state never sticks.
        displayBusy.value = false
    }
}
