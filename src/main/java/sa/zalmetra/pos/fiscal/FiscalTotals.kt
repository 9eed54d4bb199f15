/*
 * Carries computed totals and derives the payable amount from them.
 */
package sa.zalmetra.pos.fiscal

data class FiscalTotals(
    val lines: List<FiscalAmountLine>,
    val groups: List<FiscalVatTotal>,
    val netMinor: Long,
    val taxMinor: Long,
    val totalMinor: Long,
    val roundingMinor: Long
) {
    /**
     * addExact throws on overflow rather than wrapping; a total of 1000 with rounding -2 gives
     * 998.
     */
    val payableMinor: Long get() = Math.addExact(totalMinor, roundingMinor)
}
