/*
 * Room DAO that reads and writes the single device config row and checks for fiscal sales and
 * documents. get and observe return null until initialize inserts the row.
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

    @Query("select * from fiscal_config where id = 'device' limit 1")
    suspend fun get(): FiscalConfigEntity?

    @Query("select * from fiscal_config where id = 'device' limit 1")
    fun observe(): Flow<FiscalConfigEntity?>

    /**
     * Returns true once any sale carries a fiscal mode other than NORMAL or any fiscal document exists.
     */
    @Query("select exists(select 1 from sales_invoices where fiscalMode > 'NORMAL' or fiscalMode < 'NORMAL') or exists(select 1 from fiscal_documents)")
    suspend fun hasProtectedDocuments(): Boolean

    @Query("select exists(select 1 from fiscal_config where activeMode <> 'NORMAL' or minimumMode <> 'NORMAL') or exists(select 1 from sales_invoices where fiscalMode <> 'NORMAL') or exists(select 1 from fiscal_documents)")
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
