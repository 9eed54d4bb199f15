/*
 * Room row routing a printer to one target; a printer holds a row for each of its targets.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity

@Entity(tableName = "print_routes", primaryKeys = ["printerId", "targetType", "targetId"])
data class PrintRouteEntity(
    val printerId: String,
    val targetType: String,
    val targetId: String
)
