package sa.zalmetra.pos.domain

/**
 * One of the best-selling products, aggregated from invoice lines.
 *
 * invoiceCount counts DISTINCT invoices that contain the product (an invoice with it on two
 * lines counts once). quantityMilli is in milli-units (×1000).
 */
data class PopularProduct(
    val id: String,
    val name: String,
    val quantityMilli: Long,
    val revenueMinor: Long,
    val invoiceCount: Int,
)
