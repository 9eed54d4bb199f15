/*
 * Waits for the menu display to acknowledge a command by calling reply, then maps the answer to
 * feedback.
 */
@file:JvmName("MenuDisplayFeedbackKt")

package sa.zalmetra.pos.menu

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitDisplayFeedback(
    timeoutMillis: Long = 12_000L,
    reply: () -> String?
): MenuDisplayFeedback = withTimeoutOrNull(timeoutMillis) {
    // Poll for the display's acknowledgement until it arrives or the timeout expires.
    var ack = reply()
    // A null reply means no answer yet. With the 12 000 ms default, about 120 checks run before
    // the timeout yields FAILED.
    while (ack == null) {
        delay(100)
        ack = reply()
    }
    MenuDisplayFeedback.fromAck(ack)
} ?: MenuDisplayFeedback.FAILED
