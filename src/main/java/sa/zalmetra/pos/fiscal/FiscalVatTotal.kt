/*
 * Pairs a VAT class with its taxable amount and tax in minor units.
 */
package sa.zalmetra.pos.fiscal

data class FiscalVatTotal(
    val vat: VatClass,
    val taxableMinor: Long,
    val taxMinor: Long)
