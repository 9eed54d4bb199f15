/*
 * Immutable price-line input: quantity, unit price string, VAT class, optional line discount.
 */
package sa.zalmetra.pos.fiscal

data class FiscalPriceLine(
    val key: String,
    val quantityMilli: Long,
    val unitPrice: String,
    val includesVat: Boolean,
    val vat: VatClass,
    val lineDiscountMinor: Long = 0,
)
