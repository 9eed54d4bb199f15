/*
 * Room table of invoice payments, where several rows may share one invoiceId.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales_payments")
data class SalesPaymentEntity(
    @PrimaryKey val id: String,
    val invoiceId: String,
    val method: String,
    val amountMinor: Long,
    val reference: String? = null,
)
