package sa.zalmetra.pos.domain

/** One invoice line's product sale, the raw input for [popularProducts]. */
data class ProductSalesRow(
    val invoiceId: String,
    val productId: String,
    val productName: String,
    val quantityMilli: Long,
    val revenueMinor: Long,
)
