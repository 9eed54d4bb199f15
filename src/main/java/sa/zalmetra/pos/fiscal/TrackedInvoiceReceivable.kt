/*
 * Credit and collection position of one invoice, all amounts in minor units.
 */
package sa.zalmetra.pos.fiscal

data class TrackedInvoiceReceivable(
    val invoiceId: String,
    val creditAtSaleMinor: Long,
    val netCollectedMinor: Long,
    val remainingMinor: Long,
    /** Collected credit still eligible for refund return; defaults to the net collected amount. */
    val returnableCollectedMinor: Long = netCollectedMinor
)
