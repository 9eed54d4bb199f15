/*
 * Gives Room access to receivable_allocations rows: bulk insert, a row count, and lookups by
 * invoice, payment shift or reversal request key. Each lookup orders by a timestamp and then by
 * id, so rows with equal times come back in a stable order.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReceivableAllocationDao {
    /**
     * With ABORT, a conflicting row makes the insert throw instead of replacing or skipping that
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(rows: List<ReceivableAllocationEntity>)

    @Query("SELECT COUNT(*) FROM receivable_allocations")
    suspend fun count(): Int

    @Query("SELECT * FROM receivable_allocations WHERE invoiceId = :id ORDER BY allocatedAtUtc, id")
    suspend fun invoice(id: String): List<ReceivableAllocationEntity>

    /**
     * Shift results are ordered by collection time, not by allocation time.
     */
    @Query("SELECT * FROM receivable_allocations WHERE paymentShiftId = :shift ORDER BY collectedAtUtc, id")
    suspend fun shift(shift: String): List<ReceivableAllocationEntity>

    @Query("SELECT * FROM receivable_allocations WHERE reversalRequestKey = :key ORDER BY allocatedAtUtc, id")
    suspend fun reversals(key: String): List<ReceivableAllocationEntity>

    /**
     * This runs the same query as reversals, so both return the same rows for a given key.
     */
    @Query("SELECT * FROM receivable_allocations WHERE reversalRequestKey = :key ORDER BY allocatedAtUtc, id")
    suspend fun request(key: String): List<ReceivableAllocationEntity>
}
