/*
 * Pulls the fiscal queue status and monitor snapshot from FiscalIssuance into two Compose states
 * that the UI observes.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.FiscalMonitorSnapshot
import sa.zalmetra.pos.zatca.FiscalQueueStatus

// نقرأ كل حقل بـ runCatching على حدة؛ عند الفشل يصبح الحقل null.
internal suspend fun fiscalQueueStatusRefresh(
    fiscal: FiscalIssuance,
    queueStatus: MutableState<FiscalQueueStatus?>,
    fiscalMonitor: MutableState<FiscalMonitorSnapshot?>,
) {
    queueStatus.value = runCatching { fiscal.status() }.getOrNull()
    // Runs even when status() failed, so the monitor still refreshes on its own.
    fiscalMonitor.value = runCatching { fiscal.monitor(System.currentTimeMillis()) }.getOrNull()
}
