/*
 * Describes one returnable source line with its quantities, cost, net, tax, gross and discount
 * amounts, and VAT class.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.fiscal.VatClass

data class ReturnSourceLine(
    val key: String,
    val quantityMilli: Long,
    val stockMilli: Long,
    val costMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
    val discountMinor: Long,
    val vat: VatClass,
)
