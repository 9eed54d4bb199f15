/*
 * Room access to fiscal_unit_environments: a plain insert records an entry, and the lookup returns
 * null for an unknown unit.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FiscalUnitEnvironmentDao {
    @Insert
    suspend fun recordOnce(value: FiscalUnitEnvironmentEntity)

    @Query("SELECT environment FROM fiscal_unit_environments WHERE unitId = :unitId")
    suspend fun environmentOf(unitId: String): String?
}
