/*
 * Starts the bridge service, asks the bridge to clear one device's basket, then waits for the
 * outcome and writes a translated status into message; working is reset whether this succeeds or
 * throws.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import sa.zalmetra.shared.tr

internal suspend fun emptyDeviceBasket(
    context: Context,
    device: JSONObject,
    bridge: MenuBridge,
    message: MutableState<String>,
    working: MutableState<Boolean>
) {
    try {
        ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
        val commandId = device.getString("id")
        // The version returned by the clear request is passed on so the wait is tied to this
        // command.
        val version = withContext(Dispatchers.IO) { fetchVersion(bridge, commandId) }
        // A null result after 12,000 ms selects the unconfirmed message, as does any unexpected
        // string.
        val result = withTimeoutOrNull(12_000L) { fetchResult(bridge, commandId, version) }
        message.value = when (result) {
            "CLEARED" -> tr("تم تفريغ سلة {0}", device.optString("name"))
            "EMPTY" -> tr("السلة فارغة")
            else -> tr("لم يتأكد التنفيذ؛ تحقق من اتصال المنيو وتحديث تطبيقه. قد ينفذ الأمر عند عودة الاتصال.")
        }
    } catch (e: Exception) {
        message.value = tr("تعذر التفريغ؛ حاول مجددًا")
    } finally {
        working.value = false
    }
}
