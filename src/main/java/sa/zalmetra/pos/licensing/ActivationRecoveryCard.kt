/*
 * Shows a card with one button that either re-checks a saved online activation request or sends a
 * recovery request when none is saved. State is read from `service` at each tap to pick the path.
 * A coroutine from the composition scope runs the work, and `busy` guards it so only one runs at a
 * time. The outcome is kept in `actResult` and shown below the button, and the request reference
 * is refreshed after a recovery. The host is told the current `busy` value through `onBusy`.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * بطاقة استرجاع تفعيل الجهاز الأونلاين بعد إعادة التثبيت.
 *
 *  - لا يوجد طلب تفعيل أونلاين محفوظ: تُرسل طلب استرجاع وتعرض نتيجته
 *    ورقم الطلب.
 *  - يوجد طلب محفوظ: تعيد التحقق منه وتمرّر أي كود ترخيص عائد عبر [onLicense].
 *
 * @param service خدمة التفعيل الأونلاين.
 * @param onBusy يُنادى بحالة الانشغال الحالية، وبـfalse عند إزالة البطاقة.
 * @param onLicense يُنادى بكود الترخيص العائد من التحقق.
 * @param enabled يعطّل زر التحقق عند false.
 */
@Composable
fun ActivationRecoveryCard(
    service: OnlineActivation,
    onBusy: (Boolean) -> Unit,
    onLicense: (String) -> Unit,
    enabled: Boolean = true,
) {
    var busy by remember { mutableStateOf(false) }
    // Read from the service only on first composition; later changes show here only after a
    // recovery on this card updates it.
    var actReference by remember { mutableStateOf(service.state()?.reference) }
    var actResult by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Runs after every successful recomposition, so the host always sees the latest `busy` value.
    SideEffect { onBusy(busy) }
    // Clears the host's busy flag if the card leaves composition while a check is running.
    DisposableEffect(Unit) { onDispose { onBusy(false) } }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("التحقق من التفعيل"), style = MaterialTheme.typography.titleMedium)
            Text(
                tr("إذا سبق تفعيل هذا الجهاز أونلاين، يمكن طلب استرجاعه بعد إعادة التثبيت. يلزم تأكيد المالك قبل إعادة الكود السابق."),
                style = MaterialTheme.typography.bodySmall,
            )
            actReference?.let {
                Text(tr("رقم الطلب: {0}", it), Modifier.testTag("activation-recovery-reference"))
            }
            ScreenButton(onClick = {
                if (!busy) {
                    busy = true
                    scope.launch {
                        try {
                            // A saved request means a recovery was already sent, so the same
                            // button now checks it instead of sending another.
                            if (service.state() != null) {
                                // Every license returned by `check` is passed to `onLicense` on
                                // the main thread, and the block always answers `false` to
                                // `check`.
                                actResult = service.check { license ->
                                    withContext(Dispatchers.Main) {
                                        onLicense(license)
                                        false
                                    }
                                }
                            } else {
                                val result = service.recover()
                                // Any result other than "pending" or "expired" falls to the
                                // not-found message.
                                actResult = when (result) {
                                    "pending" -> "حُفظ طلب الاسترجاع؛ انتظر تأكيد المالك ثم اضغط التحقق مرة أخرى"
                                    "expired" -> "التفعيل السابق منتهي؛ تواصل مع المالك لتجديده"
                                    else -> "لم يُعثر على تفعيل أونلاين للجهاز الحالي. إذا تغير كود الجهاز بعد الفورمات، أرسل طلب تفعيل للمراجعة واربطه بالعميل السابق."
                                }
                                // Re-read after `recover`, which may have saved a new request, so
                                // its reference appears and the next tap takes the check path.
                                actReference = service.state()?.reference
                            }
                        } catch (ce: CancellationException) {
                            // Rethrown so that cancellation when the scope ends is not shown as a
                            // failure message.
                            throw ce
                        } catch (e: Exception) {
                            // Long error messages are cut to 200 characters. A null message gets
                            // the generic retry text.
                            actResult = e.message?.take(200)
                                ?: "تعذر التحقق؛ حاول لاحقًا أو تواصل مع المالك"
                        } finally {
                            // Runs on success, error and cancellation alike, so the button never
                            // stays disabled.
                            busy = false
                        }
                    }
                }
            }, enabled = !busy && enabled, modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("activation-recovery-check")) {
                Text(tr(if (busy) "جارٍ التحقق…" else "التحقق من التفعيل"))
            }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (actResult.isNotBlank()) {
                // The text is translated at display time, so stored results and exception messages
                // both go through `tr`.
                Text(tr(actResult), Modifier.testTag("activation-recovery-feedback"),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
