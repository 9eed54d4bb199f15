/*
 * Sends a request to clear one device's cart on the IO dispatcher and reports the outcome through
 * message.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.shared.tr

internal suspend fun clearCartAndNotify(bridge: MenuBridge, device: JSONObject, message: MutableState<String>) {
    // Both outcomes show a fixed translated text, so the exception's own message is never shown
    // here.
    runCatching { withContext(Dispatchers.IO) { bridge.clearDeviceCart(device.getString("id")) } }
        .onSuccess { message.value = tr("أُرسل طلب التفريغ؛ انتظر تأكيد الجهاز قبل تسليمه للعميل التالي") }
        .onFailure { message.value = tr("تعذر إرسال طلب التفريغ؛ حاول مجددًا") }
}
