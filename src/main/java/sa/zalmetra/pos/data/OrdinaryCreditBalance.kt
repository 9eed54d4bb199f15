/*
 * Immutable amounts for one customer's invoice; the class does not check how originalDueMinor,
 * collectedMinor and remainingMinor relate.
 */
package sa.zalmetra.pos.data

data class OrdinaryCreditBalance(
    val invoiceId: String,
    val invoiceNumber: String,
    val customerId: String,
    val originalDueMinor: Long,
    val collectedMinor: Long,
    val remainingMinor: Long,
)
