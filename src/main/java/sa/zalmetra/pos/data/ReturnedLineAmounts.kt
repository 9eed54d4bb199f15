/*
 * Carries the returned quantities and money amounts for one source line, with a separate set of
 * entitled net, tax and gross amounts.
 */
package sa.zalmetra.pos.data

data class ReturnedLineAmounts(
    val sourceKey: String,
    val quantityMilli: Long,
    val stockMilli: Long,
    val costMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
    val entitledNetMinor: Long,
    val entitledTaxMinor: Long,
    val entitledGrossMinor: Long,
    val discountMinor: Long,
    val manual: Boolean,
)
