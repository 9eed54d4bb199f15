/*
 * Replaces the unit through the repository with the entered reason and shows either the success
 * text or the failure's message, then reloads the config so neededState reflects the state after
 * the attempt.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.first
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

/**
 * تسجيل وحدة جديدة بالسبب المُدخل، ثم عرض نتيجة العملية
 * وإعادة حساب الحاجة إلى وحدة جديدة من الإعداد الحالي.
 */
internal suspend fun registerNewUnit(
    issuance: FiscalIssuance,
    repository: FiscalModeRepository,
    userId: String,
    reasonState: MutableState<String>,
    messageState: MutableState<String?>,
    neededState: MutableState<Boolean>
) {
    // A failure from replaceUnit becomes the shown message and is not rethrown; a null failure
    // message falls back to the tr default.
    messageState.value = runCatching {
        val reason = reasonState.value
        repository.replaceUnit(userId, reason)
        tr("سُجلت الوحدة الجديدة. اربطها الآن من «تجهيز ... CSR وOTP» بـ OTP جديد.")
    }.getOrElse { failure ->
        failure.message ?: tr("تعذر تسجيل الوحدة الجديدة")
    }
    // تُعاد قراءة الإعداد بعد المحاولة، نجحت أم فشلت.
    val entity = requireNotNull(repository.config.first())
    neededState.value = issuance.needsNewUnit(entity)
}
