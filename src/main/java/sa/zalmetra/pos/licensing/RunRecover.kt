/*
 * Asks the service for a recovery review and turns its string result into a user message, clearing
 * busy on every path.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import sa.zalmetra.shared.tr

/** يطلب مراجعة الاسترجاع ويعرض نتيجتها. */
internal suspend fun runRecover(
    service: OnlineActivation,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    var message by messageState
    try {
        // Only "pending" and "expired" get their own messages; any other result shows the
        // no-valid-license message.
        message = when (service.recover()) {
            "pending" -> tr("مراجعة الاسترجاع لدى المالك؛ اضغط التحقق بعد تأكيده")
            "expired" -> tr("الترخيص السابق منتهٍ؛ تواصل مع الدعم لمراجعته")
            else -> tr("لم نجد ترخيصًا سابقًا صالحًا للاسترجاع؛ تواصل مع الدعم برقم جهازك")
        }
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // Cancellation is passed on rather than shown as a send failure.
        throw e
    } catch (_: Exception) {
        message = tr("تعذر إرسال مراجعة الاسترجاع؛ بياناتك الحالية محفوظة")
    } finally {
        busyState.value = false
    }
}
