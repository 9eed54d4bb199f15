/*
 * Unregisters the network callback when the Compose effect is disposed, swallowing any exception
 * from unregistering.
 */
package sa.zalmetra.pos.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val manager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() { runCatching { manager.unregisterNetworkCallback(callback) } }
}
