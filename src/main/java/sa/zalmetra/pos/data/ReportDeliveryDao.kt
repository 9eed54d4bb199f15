/*
 * Room access to report_deliveries: one upsert and two reads of the rows still pending delivery.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ReportDeliveryDao {
    @Upsert
    suspend fun save(value: ReportDeliveryEntity)

    /**
     * Pending means any status except SENT and DRAFT_OPENED; oldest first.
     */
    @Query("SELECT * FROM report_deliveries WHERE status NOT IN ('SENT', 'DRAFT_OPENED') ORDER BY createdAtUtc")
    fun observePending(): Flow<List<ReportDeliveryEntity>>

    @Query("SELECT * FROM report_deliveries WHERE status NOT IN ('SENT', 'DRAFT_OPENED') ORDER BY createdAtUtc")
    suspend fun pending(): List<ReportDeliveryEntity>
}
