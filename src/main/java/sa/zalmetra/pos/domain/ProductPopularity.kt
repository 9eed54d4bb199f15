package sa.zalmetra.pos.domain

/**
 * Ranks the products sold in the given invoices by quantity.
 *
 * Only rows whose invoice is in [invoiceIds] are counted. Ordering: quantity descending,
 * name ascending on a tie.
 */
fun popularProducts(rows: List<ProductSalesRow>, invoiceIds: Set<String>): List<PopularProduct> =
    rows.filter { it.invoiceId in invoiceIds }
        .groupBy { it.productId }
        .map { (id, group) ->
            PopularProduct(
                id = id,
                name = group.first().productName, // name taken from the first row of the group
                quantityMilli = group.sumOf { it.quantityMilli },
                revenueMinor = group.sumOf { it.revenueMinor },
                invoiceCount = group.map { it.invoiceId }.distinct().size,
            )
        }
        .sortedWith(compareByDescending<PopularProduct> { it.quantityMilli }.thenBy { it.name })
