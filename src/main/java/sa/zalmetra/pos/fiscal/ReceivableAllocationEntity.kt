/*
 * Stores allocation rows in receivable_allocations and reads them back by request key, by invoice,
 * by the request they reverse, or by the shift of their voucher. Each read returns a fixed
 * ordering, so repeated reads list rows in the same order.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** One receivable allocation row; [reversesKey] is set on rows that reverse an earlier request. */
@Entity(
    tableName = "receivable_allocations",
    primaryKeys = ["requestKey", "invoiceId"],
)
/**
 * The composite key (requestKey, invoiceId) allows one row per invoice within each request.
 */
data class ReceivableAllocationEntity(
    val requestKey: String,
    val invoiceId: String,
    val voucherId: String,
    val customerId: String,
    val amountMinor: Long,
    val reversesKey: String?,
    val createdBy: String,
    val createdAtUtc: Long,
)

@Dao
interface ReceivableAllocationDao {
    /**
     * A duplicate key aborts the insert; the batch runs in one transaction, so none of its rows
     * are kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(rows: List<ReceivableAllocationEntity>)

    @Query("SELECT * FROM receivable_allocations WHERE requestKey=? ORDER BY invoiceId")
    suspend fun request(key: String): List<ReceivableAllocationEntity>

    @Query("SELECT * FROM receivable_allocations WHERE invoiceId=? ORDER BY createdAtUtc,requestKey")
    suspend fun invoice(id: String): List<ReceivableAllocationEntity>

    @Query("SELECT * FROM receivable_allocations WHERE reversesKey=? ORDER BY invoiceId")
    suspend fun reversals(key: String): List<ReceivableAllocationEntity>

    /**
     * Results are capped at 10001 rows, in requestKey then invoiceId order.
     */
    @Query(
        "SELECT a.* FROM receivable_allocations a JOIN vouchers v ON v.id=a.voucherId WHERE v.shiftId=? " +
            "ORDER BY a.requestKey,a.invoiceId LIMIT 10001",
    )
    suspend fun shift(shift: String): List<ReceivableAllocationEntity>

    @Query("SELECT COUNT(*) FROM receivable_allocations")
    suspend fun count(): Int
}
