/*
 * Bundles computed totals with a rounding reason and a version string.
 */
package sa.zalmetra.pos.fiscal

data class FiscalQuote(
    val totals: FiscalTotals,
    val roundingReason: String,
    val version: String,
)
