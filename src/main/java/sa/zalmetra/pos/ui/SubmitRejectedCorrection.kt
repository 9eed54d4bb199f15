/*
 * Issues a corrective document for a rejected one from the selected cause and typed reason. The
 * outcome message goes to done and busy is then cleared, whether issuance succeeded or failed.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

/**
 * Issues a corrective document for a rejected one and reports the outcome
 * message to [done].
 */
suspend fun submitRejectedCorrection(
    issuance: FiscalIssuance,
    documentId: String,
    userId: String?,
    cause: MutableState<String?>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
    done: (String) -> Unit,
) = runCatching {
    // A null cause throws here, so correctRejected is skipped and the failure message goes to
    // done.
    val correctionCause = requireNotNull(cause.value)
    issuance.correctRejected(documentId, correctionCause, reason.value, requireNotNull(userId))
    tr("صدر المستند البديل ويُرسل للهيئة؛ النتيجة تظهر في الطابور.")
}.getOrElse {
    if (it is CancellationException) { busy.value = false; throw it }
    it.message?.let(::tr) ?: tr("تعذر إصدار المستند البديل")
}
    .let(done)
    .also { busy.value = false }
