/*
 * Holds one purchase line before it is saved, with quantity and unit cost as whole-number Longs.
 */
package sa.zalmetra.pos.data

data class PurchaseDraftLine(
    val productId: String,
    val quantityMilli: Long,
    val unitCostMinor: Long
)
