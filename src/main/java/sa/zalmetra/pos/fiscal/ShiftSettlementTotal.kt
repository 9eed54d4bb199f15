/*
 * Amount in minor units settled through one payment method.
 */
package sa.zalmetra.pos.fiscal

data class ShiftSettlementTotal(val method: String, val amountMinor: Long)
