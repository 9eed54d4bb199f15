/*
 * Holds one archived closing per shift, keyed by shift id, with request key, creator, timestamp
 * and serialized snapshot.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "operational_closings")
data class ClosingArchiveEntity(
    @PrimaryKey val shiftId: String,
    val requestKey: String,
    val createdAtUtc: Long,
    val createdBy: String,
    val snapshotJson: String
)
