/*
 * Immutable request for returning part of one original purchase line, quantity in thousandths,
 * unit gross optional.
 */
package sa.zalmetra.pos.data

data class PurchaseReturnDraft(val originalLineId: String, val quantityMilli: Long, val manualUnitGrossMinor: Long? = null)
