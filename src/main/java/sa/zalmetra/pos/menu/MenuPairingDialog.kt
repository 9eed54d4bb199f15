/*
 * Finds local IPv4 addresses for pairing and shows a first-pair button in Compose.
 * pairingLocalAddresses merges addresses from Wi-Fi or Ethernet networks with those from named
 * interfaces, then dedupes and filters them. MenuFirstPairAction reloads the paired-device count
 * whenever the store reports a device change, shows the button only when none are paired and
 * pairing is allowed, and opens MenuPairingDialog until it closes.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.R
import sa.zalmetra.shared.MenuPairingQr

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
    LaunchedEffect(change.value) { count.intValue = withContext(Dispatchers.IO) { menuFirstPairCount(bridge) } }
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
