/*
 * Room row recording one fiscal unit replacement; the unique indexes on oldUnitId and newUnitId
 * let each unit be retired at most once and introduced at most once.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "fiscal_unit_transitions", indices = [Index("oldUnitId", unique = true), Index("newUnitId", unique = true)])
data class FiscalUnitTransitionEntity(
    @PrimaryKey val id: String,
    val oldUnitId: String,
    val newUnitId: String,
    val oldLastNumber: Long,
    val oldUnreported: Int,
    val reason: String,
    val userId: String,
    val createdAtUtc: Long,
)
