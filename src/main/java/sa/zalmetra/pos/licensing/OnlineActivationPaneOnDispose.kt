/*
 * Compose dispose handle that clears the busy flag when its effect is disposed.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.DisposableEffectResult

class OnlineActivationPaneOnDispose(
    private val onBusy: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBusy(false)
    }
}
