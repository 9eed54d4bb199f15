/*
 * Pairs an original line id with its net increase in minor units.
 */
package sa.zalmetra.pos.fiscal

data class FiscalDebitLine(val originalLineId: String, val netIncreaseMinor: Long)
