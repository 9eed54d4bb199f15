package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** سجل إرسال تقرير وحالته. */
@Entity(tableName = "report_deliveries")
data class ReportDeliveryEntity(
    @PrimaryKey val id: String,
    val shiftId: String,
    val channel: String,
    val destination: String,
    val message: String,
    val status: String = "WAITING",
    val error: String? = null,
    val nextChunk: Int = 0,
    val createdAtUtc: Long = System.currentTimeMillis(),
)
