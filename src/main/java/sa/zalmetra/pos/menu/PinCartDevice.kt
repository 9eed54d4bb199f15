/*
 * Saves a device's pinned-cart flag, then refreshes the device list, with a busy flag raised
 * around the whole operation. Both store calls run on the IO dispatcher, and any failure is turned
 * into a user message.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.shared.tr

/** تثبيت/إلغاء تثبيت سلة جهاز ثم إعادة تحميل قائمة الأجهزة. */
internal suspend fun pinCartDevice(
    displayBusy: MutableState<Boolean>,
    bridge: MenuBridge,
    device: JSONObject,
    enabled: Boolean,
    devicesState: MutableState<List<JSONObject>>,
    messageState: MutableState<String>
) {
    // Raised before any work, so the UI sees busy while both store calls run.
    displayBusy.value = true
    try {
        withContext(Dispatchers.IO) { bridge.store.setCashierCartPinned(device.getString("id"), enabled) }
        // Runs only if the save succeeded, so the list reflects the new flag. On failure the old
        // list stays.
        devicesState.value = withContext(Dispatchers.IO) { bridge.store.devices() }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation stops the call instead of showing the error
        // message.
        throw e
    } catch (_: Exception) {
        messageState.value = tr("تعذر حفظ خيار السلة الدائمة؛ حاول مجددًا")
    } finally {
        // Runs on success, failure and cancellation alike, so busy is always cleared.
        displayBusy.value = false
    }
}
