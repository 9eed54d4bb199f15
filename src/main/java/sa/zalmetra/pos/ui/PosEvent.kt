/*
 * Closed set of three event cases, so a when over PosEvent can be exhaustive.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.domain.Money

internal sealed interface PosEvent {
    data class SaleCompleted(val invoiceId: String, val invoiceNumber: String, val total: Money) : PosEvent
    data class Message(val text: String) : PosEvent
    data object OpenShiftRequired : PosEvent
}
