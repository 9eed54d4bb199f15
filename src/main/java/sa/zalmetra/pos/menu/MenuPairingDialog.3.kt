/*
 * Holds the state for pairing a menu device: loading, error, the invitation, its QR bitmap and the
 * paired device ids all live in remembered Compose state. A local suspend function rebuilds that
 * state in one pass. It runs the bridge checks, starts the service on background dispatchers, and
 * then sets the invitation and its bitmap together.
 */
package sa.zalmetra.pos.menu

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.tr

@Composable
fun MenuPairingDialog(bridge: MenuBridge, userId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var qr by remember { mutableStateOf<MenuPairingQr?>(null) }
    var qrBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var stopped by remember { mutableStateOf(false) }
    var deviceIds by remember { mutableStateOf(setOf<String>()) }
    // Host comes from the stored screen_host setting and falls back to the first value of load()
    // only when that setting is blank. Because remember caches it, it is read once while this
    // composable stays in composition.
    var host by remember { mutableStateOf(bridge.store.setting("screen_host").ifBlank { load().first }) }

    // Checks admin rights, loads the paired device ids, makes sure the bridge service runs,
    // then fetches a pairing invitation and renders it as a QR image.
    suspend fun generate(replace: String? = null) {
        // Clearing qr and qrBitmap first keeps an old code hidden while a new one is built,
        // including one passed a replace id.
        loading = true; error = ""; qr = null; qrBitmap = null; stopped = false
        try {
            withContext(Dispatchers.IO) { bridge.requirePairingAdmin(userId) }
            deviceIds = withContext(Dispatchers.IO) { bridge.store.devices().map { it.getString("id") }.toSet() }
            if (host.isBlank()) throw IllegalArgumentException(tr("صل الكاشير والمنيو بشبكة Wi-Fi واحدة أولًا"))
            if (!bridge.connectionRunning()) ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
            // Polls every 50 ms and waits at most 5 seconds for the connection to report running.
            withTimeout(5_000) { while (!bridge.connectionRunning()) delay(50) }
            val invitation = withContext(Dispatchers.IO) {
                bridge.pairingInvitation(userId, host, replace)
            }
            val image = withContext(Dispatchers.Default) {
                // QR encoding into a 512 by 512 bitmap is CPU work, so it runs on the Default
                // dispatcher.
                BarcodeEncoder().encodeBitmap(invitation.encode(), BarcodeFormat.QR_CODE, 512, 512).asImageBitmap()
            }
            qrBitmap = image; qr = invitation
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope stops this coroutine instead of showing as an
            // error.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its own message, such as the admin check or the blank host.
            // When the message is null, a fallback text is used.
            error = e.message ?: tr("تعذر تجهيز الربط؛ راجع الشبكة والصلاحية")
        } finally {
            // Runs on every exit path, including cancellation, so loading is always reset.
            loading = false
        }
    }

}
