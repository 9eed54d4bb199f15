/*
 * Room table of loyalty entries tied to invoices, looked up by customerId through its index.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on invoiceId and type allows at most one row of each type per invoice.
 */
@Entity(tableName = "loyalty_entries", indices = [Index("customerId"), Index(value = ["invoiceId", "type"], unique = true)])
data class LoyaltyEntryEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val invoiceId: String,
    val invoiceNumber: String,
    val programId: String,
    val type: String,
    val points: Long,
    val units: Long,
    val threshold: Long,
    val reward: Long,
    val createdAt: Long,
)
