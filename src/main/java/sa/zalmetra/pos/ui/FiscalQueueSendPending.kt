/*
 * Sends pending fiscal documents, then publishes either the returned queue status or the failure
 * message to Compose state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.FiscalQueueStatus

// عند الفشل تُحفظ رسالة الخطأ وتبقى الحالة السابقة كما هي.
internal suspend fun fiscalQueueSendPending(
    fiscal: FiscalIssuance,
    queueStatus: MutableState<FiscalQueueStatus?>,
    queueMessage: MutableState<String?>,
    queueBusy: MutableState<Boolean>,
) {
    runCatching { fiscal.sendPending() }
        .onFailure { queueMessage.value = it.message }
        .onSuccess { queueStatus.value = it }
    // Reached after either outcome because runCatching catches the throw, so the busy flag is
    // always cleared.
    queueBusy.value = false
}
