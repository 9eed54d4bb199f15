/*
 * Holds one payment amount against an account identifier.
 */
package sa.zalmetra.pos.fiscal

data class FiscalTender(val accountId: String, val amountMinor: Long)
