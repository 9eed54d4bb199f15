/*
 * Unpairs the bridge on the IO dispatcher, then updates the screen state back on the caller's
 * context.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.tr

suspend fun unpairMenuDevice(
    bridge: MenuBridge,
    code: MutableState<String>,
    error: MutableState<String>,
) {
    withContext(Dispatchers.IO) { revokeStoreAccess(bridge) }
    // If revokeStoreAccess throws, none of the state below changes.
    MenuVisibility.paired = false
    code.value = ""
    error.value = tr("تم فصل أجهزة المنيو؛ الربط الجديد يتطلب رمزًا جديدًا")
}
