package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * First recorded environment for each fiscal unit id. Rows are only inserted, never
 * replaced; the database triggers reject any update or delete of a stored row.
 */
@Entity(tableName = "fiscal_unit_environments")
data class FiscalUnitEnvironmentEntity(
    @PrimaryKey val unitId: String,
    val environment: String,
    val recordedAtUtc: Long
)
