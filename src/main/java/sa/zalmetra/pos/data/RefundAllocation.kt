/*
 * Pairs a refund source with the minor-unit amount drawn from it.
 */
package sa.zalmetra.pos.data

data class RefundAllocation(val source: RefundSource, val amountMinor: Long)
