package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Record of a fiscal unit being replaced by a new unit.
 */
@Entity(tableName = "fiscal_unit_transitions")
data class FiscalUnitTransitionEntity(
    @PrimaryKey val id: String,
    val oldUnitId: String,
    val newUnitId: String,
    val oldLastNumber: Long,
    val oldUnreported: Int,
    val reason: String,
    val userId: String,
    val createdAtUtc: Long
)
