/*
 * Builds a network callback that keeps online in step with FiscalIssuance.isOnline, asking it
 * afresh on each event.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance

/**
 * Re-checks connectivity whenever the network's capabilities change or the
 * network is lost.
 */
fun OnlineNetworkCallback(
    context: Context,
    online: MutableState<Boolean>,
): ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
    // The network and capabilities passed in are ignored; the state comes only from isOnline.
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        online.value = FiscalIssuance.isOnline(context)
    }
    // On loss, online is recomputed rather than forced to false.
    override fun onLost(network: Network) {
        online.value = FiscalIssuance.isOnline(context)
    }
}
