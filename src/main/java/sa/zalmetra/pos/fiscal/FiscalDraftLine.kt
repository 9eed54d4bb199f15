/*
 * Pairs a product id with its price line and unit code.
 */
package sa.zalmetra.pos.fiscal

data class FiscalDraftLine(
    val productId: String,
    val price: FiscalPriceLine,
    val unitCode: String = "PCE",
)
