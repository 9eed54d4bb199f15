/*
 * Runs a suspending block inside runCatching and sends one message event: the given success text,
 * or the failure's message with a localized fallback when it has none.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.shared.tr

internal suspend fun launchOperationBody(
    model: PosViewModel,
    block: suspend () -> Unit,
    success: String,
) {
    val result = runCatching { block() }
    if (result.isSuccess) {
        model.eventChannel.send(PosEvent.Message(success))
    }
    result.exceptionOrNull()?.let {
        model.eventChannel.send(
            PosEvent.Message(it.message ?: tr("تعذر إكمال العملية"))
        )
    }
}
