/*
 * Hands out the activity's ViewModelStore lazily, reading it at each call instead of at
 * construction.
 */
package sa.zalmetra.pos

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class MainActivityViewModelStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore = activity.viewModelStore
}
