/*
 * Holds the latest activation outcome as a flag and message; starts as null.
 */
package sa.zalmetra.pos.licensing

import kotlinx.coroutines.flow.MutableStateFlow

object ActivationResult {
    val state = MutableStateFlow<Pair<Boolean, String>?>(null)
}
