package sa.zalmetra.pos.reporting

/** One sold line; the caller separates issued/refunded invoices. */
data class SalesReportLine(
    val invoiceId: String,
    val productId: String,
    val productName: String,
    val quantityMilli: Long,
    val revenueMinor: Long,
    val costMinor: Long,
)
