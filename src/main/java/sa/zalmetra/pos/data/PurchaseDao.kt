/*
 * Declares purchase invoice storage: an invoice and its lines are inserted by separate calls, then
 * read back as one list, a Flow, by id, or filtered by shift, user and time range.
 */
package sa.zalmetra.pos.data

import kotlinx.coroutines.flow.Flow

interface PurchaseDao {
    suspend fun insertInvoice(value: PurchaseInvoiceEntity)

    suspend fun insertLines(values: List<PurchaseInvoiceLineEntity>)

    fun observePurchases(): Flow<List<PurchaseInvoiceEntity>>

    suspend fun allPurchases(): List<PurchaseInvoiceEntity>

    suspend fun findInvoice(id: String): PurchaseInvoiceEntity?

    suspend fun lines(invoiceId: String): List<PurchaseInvoiceLineEntity>

    suspend fun shiftReview(
        shift: String,
        user: String,
        from: Long,
        until: Long
    ): List<PurchaseInvoiceEntity>

    suspend fun numberCount(number: String): Int
}
