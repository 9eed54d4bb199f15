/*
 * Room table of sales invoice lines, one row per product sold, tied to its invoice only by the
 * plain invoiceId string, as no foreign key is declared.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Nullable fields and defaults, such as the empty selectedOptionsJson array, let a row be built
 * without those values.
 */
@Entity(tableName = "sales_invoice_lines")
data class SalesInvoiceLineEntity(
    @PrimaryKey val id: String,
    val invoiceId: String,
    val productId: String,
    val productName: String,
    val quantityMilli: Long,
    val unitPriceMinor: Long,
    val unitCostMinor: Long,
    val discountMinor: Long,
    val taxRateBasisPoints: Int,
    val taxMinor: Long,
    val lineTotalMinor: Long,
    val notes: String? = null,
    val promotionName: String? = null,
    val basePriceMinor: Long? = null,
    val selectedOptionsJson: String = "[]",
    val productNameEn: String = "",
    val stockUnitCostMinor: Long? = null,
    val fiscalLineId: String? = null,
    val totalCostMinor: Long? = null,
)
