/*
 * Read model that gathers the fiscal monitoring state into one value: the issued count, queue
 * status, oldest pending documents, last success and failure, certificate expiry and problems.
 * Flags that have defaults can be left out by callers.
 */
package sa.zalmetra.pos.zatca

import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.fiscal.FiscalProblem
import sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity

data class FiscalMonitorSnapshot(
    val production: Boolean,
    val issued: Int,
    val queue: FiscalQueueStatus,
    val oldestPending: FiscalPendingDocument?,
    val oldestPendingStandard: FiscalPendingDocument?,
    val lastSuccessAtUtc: Long?,
    val lastFailure: FiscalTransmissionEventEntity?,
    val failuresSinceSuccess: Int,
    val certificateNotAfterUtc: Long?,
    val problems: List<FiscalProblem>,
    val retiredUnreported: Int = 0,
    val unitMissing: Boolean = false,
    val unitNotReady: Boolean = false,
    val renewalUnknown: Boolean = false,
)
