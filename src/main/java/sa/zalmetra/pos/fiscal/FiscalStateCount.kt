/*
 * Pairs a possibly null state with a count.
 */
package sa.zalmetra.pos.fiscal

data class FiscalStateCount(val state: String?, val count: Int)
