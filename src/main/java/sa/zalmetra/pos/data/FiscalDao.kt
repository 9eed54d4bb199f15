/*
 * Room DAO that reads and writes the single device config row and checks Orders for receipt
 * numbers. get and observe return null until initialize inserts the row.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FiscalDao {

    @Query("select * from FiscalConfig where id = 'device' limit 1")
    suspend fun get(): FiscalConfigEntity?

    @Query("select * from FiscalConfig where id = 'device' limit 1")
    fun observe(): Flow<FiscalConfigEntity?>

    /**
     * Returns true once any Orders row has a non-empty receiptNumber.
     */
    @Query(
        """
        select exists(
            select 1 from Orders where receiptNumber <> '' limit 1
        )
        """
    )
    suspend fun hasProtectedDocuments(): Boolean

    @Query(
        """
        select exists(
            select 1 from Orders where receiptNumber <> '' limit 1
        )
        """
    )
    fun observeProtectedState(): Flow<Boolean>

    /**
     * A conflicting insert is ignored, so an existing config row and its unitId are kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun initialize(
        value: FiscalConfigEntity
    )

    /**
     * Matches rows by primary key, so it changes nothing before initialize has run.
     */
    @Update
    suspend fun update(
        value: FiscalConfigEntity
    )
}
