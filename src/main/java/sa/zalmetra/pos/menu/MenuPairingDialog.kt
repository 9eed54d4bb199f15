/*
 * Finds local IPv4 addresses for pairing and shows a first-pair button in Compose.
 * pairingLocalAddresses merges addresses from Wi-Fi or Ethernet networks with those from named
 * interfaces, then dedupes and filters them. MenuFirstPairAction reloads the paired-device count
 * whenever the store reports a device change, shows the button only when none are paired and
 * pairing is allowed, and opens MenuPairingDialog until it closes. MenuPairingDialog shows the
 * QR invitation with its countdown, the host choices and the paired devices (each replaceable),
 * and generatePairing issues the invitation it shows.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import sa.zalmetra.pos.R
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

// Collects the device's local IPv4 addresses usable for pairing: first from Wi-Fi/Ethernet
// networks, then from matching network interfaces.
fun pairingLocalAddresses(context: Context): List<String> {
    val candidates = mutableListOf<String>()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // Only networks with Wi-Fi or Ethernet transport are kept; the Inet4Address cast drops IPv6
    // addresses.
    connectivity.allNetworks
        .mapNotNull { network -> connectivity.getNetworkCapabilities(network)?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }?.let { network } }
        .flatMap { network -> connectivity.getLinkProperties(network)?.linkAddresses.orEmpty() }
        .mapNotNullTo(candidates) { (it.address as? Inet4Address)?.hostAddress }
    // Adds addresses from interfaces that are up, not loopback and named like wlan0 or br0;
    // duplicates from the first pass are removed at the end.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback && it.name.matches(Regex("(wlan|ap|eth|en|bridge|br).*")) }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .mapNotNullTo(candidates) { it.hostAddress }
    // distinct keeps first-seen order, so network addresses stay ahead of interface ones; 127.x
    // addresses never survive.
    return candidates.distinct().filterNot { it.startsWith("127.") }.filter { MenuPairingQr.localIpv4(it) }
}

// Offers a first-pair button while no device is paired yet; the count is reloaded on every device change.
@Composable
fun MenuFirstPairAction(bridge: MenuBridge, userId: String) {
    val change = bridge.store.deviceChanges.collectAsState()
    // -1 means not loaded yet, so the button stays hidden until the first count arrives.
    val count = remember { mutableIntStateOf(-1) }
    var show by remember { mutableStateOf(false) }
    // Keyed on the change value, so each device change cancels any running load and starts a new
    // one off the main thread.
    LaunchedEffect(change.value) { count.intValue = withContext(Dispatchers.IO) { fetchDeviceCount(bridge) } }
    if (count.intValue == 0 && bridge.canPairDevices()) {
        val opener = remember { { show = true } }
        TextButton(opener, Modifier.heightIn(min = 48.dp).testTag("menu-first-pair")) { Text(stringResource(R.string.menu_pair_button)) }
    }
    // show outlives count changes, so the dialog stays open until its closer runs.
    if (show) {
        val closer = remember { { show = false } }
        MenuPairingDialog(bridge, userId, closer)
    }
}

@Composable
fun MenuPairingDialog(bridge: MenuBridge, userId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf(emptyList<JSONObject>()) }
    var limit by remember { mutableStateOf<Int?>(null) }
    var hosts by remember { mutableStateOf(emptyList<String>()) }
    val hostState = remember { mutableStateOf("") }
    var host by hostState
    var replaceId by remember { mutableStateOf<String?>(null) }
    var confirmReplace by remember { mutableStateOf(false) }
    val invitationState = remember { mutableStateOf<MenuPairingQr?>(null) }
    var invitation by invitationState
    val bitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    var bitmap by bitmapState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var remaining by remember { mutableIntStateOf(0) }
    val completedState = remember { mutableStateOf(false) }
    var completed by completedState
    val invitationDevicesState = remember { mutableStateOf(emptySet<String>()) }
    val invitationDevices by invitationDevicesState
    val deviceChanges by bridge.store.deviceChanges.collectAsState()
    // The onDispose lambda is created once per bridge, so it reads this updated holder to reach
    // the latest invitation rather than the null value held when the effect started.
    val currentInvitation by rememberUpdatedState(invitation)

    // Creates a new pairing invitation, optionally replacing an existing device.
    suspend fun generate(replace: String? = null) =
        generatePairing(bridge, context, busyState, errorState, invitationState, bitmapState, completedState, userId, invitationDevicesState, hostState, replace.orEmpty())

    DisposableEffect(bridge) {
        onDispose {
            currentInvitation?.let { bridge.cancelPairingInvitation(it) }
        }
    }

    // This runs once per bridge value. If listing, limit lookup or host lookup fails, host keeps
    // its empty default and no invitation is generated.
    LaunchedEffect(bridge) {
        try {
            withContext(Dispatchers.IO) {
                devices = bridge.store.devices()
                bridge.requirePairingAdmin(userId)
                limit = bridge.menuDeviceLimit()
                hosts = pairingLocalAddresses(context)
            }
            // With no local hosts, an empty host string is passed on to the invitation.
            host = hosts.firstOrNull() ?: ""
            // No invitation is created once the device limit is reached.
            if (limit != null && devices.size >= limit!!) return@LaunchedEffect
            generate()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message ?: ""
        }
    }

    // A device that was not known when the invitation was created means pairing finished.
    LaunchedEffect(deviceChanges, invitation) {
        // This effect reruns on every deviceChanges emission and on every new invitation.
        if (invitation == null) return@LaunchedEffect
        val current = withContext(Dispatchers.IO) { bridge.store.devices() }
        // Only an unseen id completes pairing. A device that only disappears, such as one being
        // replaced, does not set completed.
        if (current.any { it.getString("id") !in invitationDevices }) {
            completed = true
            devices = current
            // Clearing the bitmap hides the QR code, while invitation itself stays set.
            bitmap = null
            error = null
        }
    }

    // Counts down the seconds until the invitation expires.
    LaunchedEffect(invitation, completed) {
        if (completed) return@LaunchedEffect
        val active = invitation ?: return@LaunchedEffect
        do {
            // The formula rounds up. An expiry 5500 ms away gives (5500+999)/1000 = 6, 1 ms gives
            // 1, and a past expiry gives a negative value that is clamped to 0.
            remaining = ((active.expiresAt - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)
            // The loop exits without delaying once it reaches 0. A new invitation or completion
            // cancels the loop and starts it again.
            if (remaining > 0) delay(1000)
        } while (remaining > 0)
    }

    ScreenAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(tr("\u0625\u063a\u0644\u0627\u0642")) }
        },
        title = { Text(tr("\u0627\u0644\u0627\u0642\u062a\u0631\u0627\u0646")) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (completed) {
                    Text(tr("\u062a\u0645 \u0627\u0644\u0627\u0642\u062a\u0631\u0627\u0646"))
                }
                bitmap?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.size(240.dp)) }
                // The countdown shows only while an invitation is pending and has not yet expired.
                if (!completed && invitation != null && remaining > 0) {
                    Text(remaining.toString())
                }
                if (busy) CircularProgressIndicator()
                error?.takeIf { it.isNotEmpty() }?.let { Text(it) }
                // Choosing a host regenerates the invitation for that host. The button for the
                // current host is disabled.
                hosts.forEach { option ->
                    TextButton(
                        onClick = {
                            host = option
                            scope.launch { generate() }
                        },
                        enabled = !busy && option != host,
                    ) { Text(option) }
                }
                devices.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(device.optString("name"))
                        // This button only opens the confirmation dialog. The replacing invitation
                        // is created after the user confirms.
                        TextButton(
                            onClick = {
                                replaceId = device.optString("id")
                                confirmReplace = true
                            },
                            enabled = !busy,
                        ) { Text(tr("\u0627\u0633\u062a\u0628\u062f\u0627\u0644")) }
                    }
                }
                TextButton(
                    onClick = { scope.launch { generate() } },
                    enabled = !busy && (limit == null || devices.size < limit!!),
                ) { Text(tr("\u062a\u062d\u062f\u064a\u062b")) }
            }
        },
    )

    if (confirmReplace) {
        ScreenAlertDialog(
            onDismissRequest = { confirmReplace = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReplace = false
                    val target = replaceId
                    scope.launch { generate(target) }
                }) { Text(tr("\u0645\u062a\u0627\u0628\u0639\u0629")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReplace = false }) { Text(tr("\u0625\u0644\u063a\u0627\u0621")) }
            },
            title = { Text(tr("\u0627\u0633\u062a\u0628\u062f\u0627\u0644 \u062c\u0647\u0627\u0632")) },
            text = {
                val name = devices.firstOrNull { it.optString("id") == replaceId }?.optString("name")
                Text(tr("\u0633\u064a\u064f\u0641\u0635\u0644 \u00ab{0}\u00bb \u0639\u0646\u062f\u0645\u0627 \u064a\u0643\u0645\u0644 \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u062c\u062f\u064a\u062f \u0627\u0644\u0627\u0642\u062a\u0631\u0627\u0646. \u064a\u0628\u0642\u0649 \u0633\u062c\u0644 \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0645\u062d\u0641\u0648\u0638\u064b\u0627.", name ?: ""))
            },
        )
    }
}

// Checks admin rights, reads the paired device ids, makes sure the bridge service runs, then
// fetches a pairing invitation (replacing the device [replace] names, when not blank) and renders
// it as a QR image. The id set is read before the invitation, so any device that later appears
// outside it counts as paired.
suspend fun generatePairing(
    bridge: MenuBridge,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    invitation: MutableState<MenuPairingQr?>,
    bitmap: MutableState<ImageBitmap?>,
    completed: MutableState<Boolean>,
    userId: String,
    invitationDevices: MutableState<Set<String>>,
    host: MutableState<String>,
    replace: String,
) {
    busy.value = true
    error.value = null
    try {
        withContext(Dispatchers.IO) { bridge.requirePairingAdmin(userId) }
        val existing = withContext(Dispatchers.IO) { bridge.store.devices().map { it.getString("id") }.toSet() }
        if (host.value.isBlank()) throw IllegalArgumentException(tr("صل الكاشير والمنيو بشبكة Wi-Fi واحدة أولًا"))
        if (!bridge.connectionRunning()) ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
        // Polls every 50 ms and waits at most 5 seconds for the connection to report running.
        withTimeoutOrNull(5_000) { while (!bridge.connectionRunning()) delay(50) } ?: throw IllegalStateException()
        val created = withContext(Dispatchers.IO) { bridge.pairingInvitation(userId, host.value, replace.ifBlank { null }) }
        // QR encoding into a 512 by 512 bitmap is CPU work, so it runs on the Default dispatcher.
        val image = withContext(Dispatchers.Default) {
            BarcodeEncoder().encodeBitmap(created.encode(), BarcodeFormat.QR_CODE, 512, 512).asImageBitmap()
        }
        // These values are replaced together so the completion check, keyed on invitation, always
        // compares against the id set taken in this same call; completed restarts the countdown.
        invitationDevices.value = existing
        invitation.value = created
        bitmap.value = image
        completed.value = false
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: tr("تعذر تجهيز الربط؛ راجع الشبكة والصلاحية")
    } finally {
        busy.value = false
    }
}
