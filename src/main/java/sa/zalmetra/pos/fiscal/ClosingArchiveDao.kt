/*
 * Gives Room access to archived shift closings, keyed by shift id: insert once, look up one, count
 * all.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ClosingArchiveDao {
    /**
     * A second insert for the same shiftId throws rather than replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(value: ClosingArchiveEntity)

    @Query("SELECT * FROM operational_closings WHERE shiftId=:id")
    suspend fun find(id: String): ClosingArchiveEntity?

    @Query("SELECT COUNT(*) FROM operational_closings")
    suspend fun count(): Int
}
