/*
 * Room entity holding one ordinary credit sale per invoiceId, with its customerId and
 * originalDueMinor.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ordinary_credit_sales")
data class OrdinaryCreditSale(
    @PrimaryKey val invoiceId: String,
    val customerId: String,
    val originalDueMinor: Long
)
