/*
 * A function object that, when invoked, returns the activity's default ViewModelProvider.Factory,
 * reading it at call time rather than at construction.
 */
package sa.zalmetra.pos

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** يُرجع مصنع ViewModel الافتراضي للنشاط. */
class MainActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
