/*
 * Defines the Room row for a purchase invoice header, keyed by a String id and holding supplier
 * references, Long money totals, payment and shift links, and notes.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults let callers omit optional fields: status becomes "COMPLETED", supplierName and
 * supplierTaxNumber become empty strings, and nullable columns become null.
 */
@Entity(tableName = "purchase_invoices")
data class PurchaseInvoiceEntity(
    @PrimaryKey val id: String,
    val invoiceNumber: String,
    val supplierInvoiceNumber: String? = null,
    val paymentAccountId: String? = null,
    val supplierId: String,
    val invoiceDateUtc: Long,
    val subtotalMinor: Long,
    val discountTotalMinor: Long,
    val taxTotalMinor: Long,
    val grandTotalMinor: Long,
    val paidTotalMinor: Long,
    val dueTotalMinor: Long,
    val status: String = "COMPLETED",
    val notes: String? = null,
    val createdByUserId: String,
    val shiftId: String? = null,
    val supplierName: String = "",
    val supplierTaxNumber: String = "",
    val supplierDocumentDate: String? = null
)
