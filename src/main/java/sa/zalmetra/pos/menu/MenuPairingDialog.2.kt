/*
 * Shows a pairing dialog that loads the bridge's device list, a device limit and local host
 * options, then creates a QR invitation for the chosen host and watches for a new device to
 * appear. The first effect loads this data and calls generate. Each generate call records the
 * device ids known at that moment in invitationDevices. The completion effect then compares fresh
 * device lists against that set. The countdown restarts for every new invitation, and any
 * invitation still held when the dialog leaves composition is passed to cancelPairing.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
fun MenuPairingDialog(bridge: MenuBridge, userId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf(emptyList<JSONObject>()) }
    var limit by remember { mutableStateOf<Int?>(null) }
    var hosts by remember { mutableStateOf(emptyList<String>()) }
    var host by remember { mutableStateOf("") }
    var replaceId by remember { mutableStateOf<String?>(null) }
    var confirmReplace by remember { mutableStateOf(false) }
    var invitation by remember { mutableStateOf<MenuPairingQr?>(null) }
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var remaining by remember { mutableIntStateOf(0) }
    var completed by remember { mutableStateOf(false) }
    var invitationDevices by remember { mutableStateOf(emptySet<String>()) }
    val deviceChanges by bridge.store.deviceChanges.collectAsState()
    // The onDispose lambda is created once per bridge, so it reads this updated holder to reach
    // the latest invitation rather than the null value held when the effect started.
    val currentInvitation by rememberUpdatedState(invitation)

    // Creates a new pairing invitation, optionally replacing an existing device.
    suspend fun generate(replace: String? = null) {
        busy = true
        error = ""
        try {
            // The id set is read before createPairing runs, so any device that later appears with
            // an id outside this set counts as paired. A device JSON without "id" makes getString
            // throw, and that error lands in the Exception branch.
            val existing = withContext(Dispatchers.IO) {
                bridge.listDevices().map { it.getString("id") }.toSet()
            }
            val created = withContext(Dispatchers.IO) { bridge.createPairing(userId, host, replace) }
            // These three values are replaced together so the completion check, keyed on
            // invitation, always compares against the id set taken in this same call.
            invitationDevices = existing
            invitation = created
            bitmap = created.toImageBitmap(context)
            // Resetting completed hides the finished message and restarts the countdown effect,
            // which is keyed on completed.
            completed = false
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // A null message becomes an empty string, which the dialog treats as no error.
            error = exception.message ?: ""
        } finally {
            busy = false
        }
    }

    DisposableEffect(bridge) {
        onDispose {
            currentInvitation?.let { bridge.cancelPairing(it) }
        }
    }

    // This runs once per bridge value. If listing, limit lookup or host lookup fails, host keeps
    // its empty default and no invitation is generated.
    LaunchedEffect(bridge) {
        try {
            withContext(Dispatchers.IO) {
                devices = bridge.listDevices()
                limit = bridge.deviceLimit(userId)
                hosts = bridge.localHosts(context)
            }
            // With no local hosts, an empty host string is passed on to createPairing.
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
        val current = withContext(Dispatchers.IO) { bridge.listDevices() }
        // Only an unseen id completes pairing. A device that only disappears, such as one being
        // replaced, does not set completed.
        if (current.any { it.getString("id") !in invitationDevices }) {
            completed = true
            devices = current
            // Clearing the bitmap hides the QR code, while invitation itself stays set.
            bitmap = null
            error = ""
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
                if (error.isNotEmpty()) Text(error)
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
