/*
 * Room access to sales returns, their lines and their refund payments. A return is saved by
 * calling insert and then insertLines and insertPayments. These are separate calls, so making the
 * save all-or-nothing is left to the caller.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SalesReturnDao {
    /**
     * Room emits the whole list again, newest first, whenever sales_returns changes.
     */
    @Query("select * from sales_returns order by returnTimestamp desc")
    fun observe(): Flow<List<SalesReturnEntity>>

    /**
     * ABORT makes a repeated id throw and keeps the stored row unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(value: SalesReturnEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLines(values: List<SalesReturnLineEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPayments(values: List<SalesReturnPaymentEntity>)

    @Query("select * from sales_returns where id = :id")
    suspend fun find(id: String): SalesReturnEntity?

    @Query("select * from sales_returns where invoiceId = :id order by returnTimestamp desc")
    suspend fun forInvoice(id: String): List<SalesReturnEntity>

    @Query("select * from sales_return_lines where returnId = :id order by sortOrder")
    suspend fun lines(id: String): List<SalesReturnLineEntity>

    @Query("select * from sales_return_payments where invoiceId = :id order by returnTimestamp")
    suspend fun invoicePayments(id: String): List<SalesReturnPaymentEntity>


    @Query("select * from sales_return_lines where invoiceId = :id order by returnTimestamp, sortOrder")
    suspend fun invoiceLines(id: String): List<SalesReturnLineEntity>

    @Query("select * from sales_returns where cashShiftId = :shift order by returnTimestamp")
    suspend fun shift(shift: String): List<SalesReturnEntity>

    /**
     * The range is half-open, so a return stamped exactly at until falls into the next range and
     * is never counted twice.
     */
    @Query("select * from sales_returns where returnTimestamp >= :from and returnTimestamp < :until order by returnTimestamp")
    suspend fun between(from: Long, until: Long): List<SalesReturnEntity>

    @Query("select * from sales_returns")
    suspend fun all(): List<SalesReturnEntity>

    @Query("select * from sales_return_lines where returnId in (:ids) order by sortOrder")
    suspend fun reportLines(ids: List<String>): List<SalesReturnLineEntity>

    /**
     * Adds refunded money and store credit for one collection register. For example, returns of
     * 500+0 and 200+300 give 1000. With no matching rows the sums are null and ifnull returns 0.
     */
    @Query("select ifnull(sum(refundMinor)+sum(storeCreditMinor),0) from sales_returns where collectionRegisterId=:key")
    suspend fun collectionRefunded(key: String): Long
}
