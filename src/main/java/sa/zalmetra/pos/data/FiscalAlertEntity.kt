/*
 * Room entity holding one FiscalAlerts row per key, with its creation time and an optional
 * resolution time.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fiscal_alerts")
data class FiscalAlertEntity(
    @PrimaryKey
    val key: String,

    val level: String,

    val message: String,

    val createdAtUtc: Long,

    val resolvedAtUtc: Long? = null,

    val notified: Boolean = false,

    val telegram: String = "NONE"
)
