/*
 * Holds one fiscal line: quantity in thousandths, net unit price as text, VAT class and minor-unit
 * amounts.
 */
package sa.zalmetra.pos.fiscal

data class FiscalAmountLine(
    val key: String,
    val quantityMilli: Long,
    val netUnitPrice: String,
    val vat: VatClass,
    val lineAllowanceMinor: Long,
    val lineNetMinor: Long,
    val lineVatMinor: Long,
    val documentAllowanceMinor: Long,
    val taxableMinor: Long
)
