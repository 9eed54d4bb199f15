/*
 * Gives Room access to purchase return headers and lines: an observing Flow, suspend reads by date
 * range, id or original invoice, and inserts.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PurchaseReturnDao {
    @Query("SELECT * FROM purchase_returns ORDER BY returnDateUtc DESC") fun observe(): Flow<List<PurchaseReturnEntity>>; @Query("SELECT * FROM purchase_returns WHERE returnDateUtc BETWEEN :from AND :until ORDER BY returnDateUtc DESC") suspend fun between(from: Long, until: Long): List<PurchaseReturnEntity>; @Query("SELECT * FROM purchase_returns ORDER BY returnDateUtc DESC") suspend fun all(): List<PurchaseReturnEntity>; @Query("SELECT * FROM purchase_returns WHERE id=:id") suspend fun find(id: String): PurchaseReturnEntity?; @Query("SELECT * FROM purchase_return_lines WHERE returnId=:id") suspend fun linesForInvoice(id: String): List<PurchaseReturnLineEntity>; @Query("SELECT * FROM purchase_returns WHERE originalInvoiceId=:id") suspend fun forInvoice(id: String): List<PurchaseReturnEntity>; @Insert suspend fun insert(value: PurchaseReturnEntity); @Insert suspend fun insertLines(values: List<PurchaseReturnLineEntity>) }
