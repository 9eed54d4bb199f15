/*
 * Compose dispose hook that zeroes any pending password in the state when the effect leaves
 * composition, skipping a null value.
 */
package sa.zalmetra.pos.followup

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** يمسح كلمة المرور المعلّقة عند التخلّص من الـEffect. */
class PasswordWipeEffect(
    private val pendingPasswordState: MutableState<CharArray?>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingPasswordState.value?.fill('\u0000')
    }
}
