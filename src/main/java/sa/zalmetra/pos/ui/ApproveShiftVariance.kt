/*
 * Approves a shift variance as the current user, then reports the outcome to the callback and
 * afterwards as a message.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.shared.tr

internal suspend fun PosViewModel.approveShiftVariance(
    completed: (Boolean) -> Unit,
    shiftId: String,
    channel: String,
    treatment: String,
    accountId: String,
    reason: String?
) {
    // requireUser() runs inside runCatching, so its failure is reported the same way as a failed
    // approval.
    val result = runCatching {
        operations.shiftVariances.approve(
            shiftId,
            channel,
            treatment,
            accountId,
            reason,
            requireUser().id
        )
    }
    completed(result.isSuccess)
    eventChannel.send(PosEvent.Message(result.exceptionOrNull()?.message ?: tr("تم اعتماد سند تسوية فرق الإقفال")))
}
