/*
 * Room entity for one row of ordinary_credit_collections, keyed by requestKey; createdAtUtc
 * defaults to the epoch milliseconds at construction and reversesKey may be null.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ordinary_credit_collections")
data class OrdinaryCreditCollection(
    @PrimaryKey val requestKey: String,
    val invoiceId: String,
    val customerId: String,
    val voucherId: String,
    val accountId: String,
    val amountMinor: Long,
    val description: String,
    val userId: String,
    val reversesKey: String? = null,
    val createdAtUtc: Long = System.currentTimeMillis()
)
