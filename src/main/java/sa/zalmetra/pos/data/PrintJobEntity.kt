/*
 * Room entity for one job in the print_jobs table, tying an invoice to a printer with a JSON
 * payload.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start PENDING with zero attempts and take creation time in epoch milliseconds.
 */
@Entity(tableName = "print_jobs")
data class PrintJobEntity(
    @PrimaryKey val id: String,
    val invoiceId: String,
    val printerId: String,
    val kind: String,
    val payloadJson: String,
    val status: String = "PENDING",
    val attempts: Int = 0,
    val lastError: String? = null,
    val createdAtUtc: Long = System.currentTimeMillis(),
    val completedAtUtc: Long? = null
)
