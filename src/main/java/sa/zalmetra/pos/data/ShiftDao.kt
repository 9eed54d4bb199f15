/*
 * Room access to cash shifts: look up a user's open shift, insert and update shifts, find one by
 * id, and watch all shifts newest first.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ShiftDao {
    /**
     * Returns null when the user has no shift with status OPEN.
     */
    @Query("SELECT * FROM cash_shifts WHERE status='OPEN' AND openedBy=:userId LIMIT 1")
    suspend fun findOpenShift(userId: String): CashShiftEntity?

    @Insert
    suspend fun insert(value: CashShiftEntity)

    @Update
    suspend fun update(value: CashShiftEntity)

    @Query("SELECT * FROM cash_shifts ORDER BY openedAtUtc DESC")
    fun observeShifts(): Flow<List<CashShiftEntity>>

    @Query("SELECT * FROM cash_shifts WHERE id=:id")
    suspend fun findById(id: String): CashShiftEntity?
}
