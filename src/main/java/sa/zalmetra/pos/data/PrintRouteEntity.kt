/*
 * Room row giving each printer, keyed by printerId, exactly one target.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "print_routes")
data class PrintRouteEntity(
    @PrimaryKey val printerId: String,
    val targetType: String,
    val targetId: String
)
