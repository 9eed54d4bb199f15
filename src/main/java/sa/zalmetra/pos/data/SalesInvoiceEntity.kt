/*
 * Holds one sales invoice as an immutable record of who bought, under which shift and order type,
 * and the money and loyalty figures as whole minor-unit Long amounts; refund fields stay null
 * until a refund is recorded.
 */
package sa.zalmetra.pos.data

/**
 * Nothing is computed or checked here, so callers must keep subtotal, discount, tax, grand, paid
 * and due totals consistent, and use copy to change them.
 */
data class SalesInvoiceEntity(
    val id: String,
    val invoiceNumber: String,
    val invoiceDateUtc: Long,
    val customerId: String? = null,
    val customerName: String? = null,
    val shiftId: String? = null,
    val status: String,
    val orderType: String = "DINE_IN",
    val diningLabel: String = "",
    val sourceOrderId: String? = null,
    val subtotalMinor: Long,
    val discountTotalMinor: Long,
    val taxTotalMinor: Long,
    val grandTotalMinor: Long,
    val paidTotalMinor: Long,
    val dueTotalMinor: Long,
    val loyaltyEarnedMinor: Long = 0,
    val loyaltyEarnedPoints: Long = 0,
    val loyaltyRedeemedPoints: Long = 0,
    val shiftOrderNumber: Long = 0,
    val loyaltyProgressJson: String = "",
    val loyaltyRedeemedMinor: Long = 0,
    val refundedAtUtc: Long? = null,
    val refundedShiftId: String? = null,
    val notes: String? = null,
    val createdByUserId: String,
    val fiscalMode: String = "NORMAL",
    val serviceLabel: String = ""
)
