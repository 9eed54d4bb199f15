/*
 * Defines the Room row for one purchase invoice line, tied to its header by invoiceId.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Discount, tax rate and tax default to zero, so a line may carry only quantity, price and total.
 */
@Entity(tableName = "purchase_invoice_lines")
data class PurchaseInvoiceLineEntity(
    @PrimaryKey val id: String,
    val invoiceId: String,
    val productId: String,
    val productName: String,
    val quantityMilli: Long,
    val unitPriceMinor: Long,
    val discountMinor: Long = 0,
    val taxRateBasisPoints: Int = 0,
    val taxMinor: Long = 0,
    val lineTotalMinor: Long
)
