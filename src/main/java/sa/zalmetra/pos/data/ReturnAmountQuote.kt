/*
 * Holds a computed return's per-line amounts together with its net, tax, gross and rounding
 * totals.
 */
package sa.zalmetra.pos.data

data class ReturnAmountQuote(
    val lines: List<ReturnedLineAmounts>,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
    val roundingMinor: Long,
    val allQuantitiesReturned: Boolean,
    val retainedPriceMinor: Long,
)
