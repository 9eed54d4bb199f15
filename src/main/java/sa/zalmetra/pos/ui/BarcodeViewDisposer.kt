/*
 * Cleans up a barcode scanner view when a DisposableEffect leaves composition: it clears the
 * shared alive flag, detaches the lifecycle observer, stops decoding and pauses the view.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.BarcodeView
import kotlin.jvm.internal.Ref

class BarcodeViewDisposer(
    private val alive: Ref.BooleanRef,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: BarcodeView
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is a shared Ref, so this write is seen by every holder of the same reference.
        alive.element = false
        lifecycle.removeObserver(observer)
        view.stopDecoding()
        view.pause()
    }
}
