/*
 * One refund payment stored for a sales return, amount in minor units.
 */
package sa.zalmetra.pos.data

data class SalesReturnPaymentEntity(
    val id: String, val returnId: String, val sourceKey: String, val accountId: String, val method: String,
    val amountMinor: Long, val collectionKey: String?, val entryId: String?,
)
