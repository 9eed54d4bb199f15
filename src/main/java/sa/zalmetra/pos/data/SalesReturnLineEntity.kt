/*
 * Holds one stored line of a sales return, tied to its return and original sale line, and turns
 * its figures into a ReturnedLineAmounts through amounts().
 */
package sa.zalmetra.pos.data

/**
 * amounts() passes fields positionally, so their order must match ReturnedLineAmounts; it drops
 * id, returnId, productId, names and snapshotJson.
 */
data class SalesReturnLineEntity(
    val id: String,
    val returnId: String,
    val originalLineId: String,
    val productId: String,
    val nameAr: String,
    val nameEn: String,
    val quantityMilli: Long,
    val stockMilli: Long,
    val costMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
    val entitledNetMinor: Long,
    val entitledTaxMinor: Long,
    val entitledGrossMinor: Long,
    val discountMinor: Long,
    val manualUnitGrossMinor: Long?,
    val snapshotJson: String,
) {
    // A line counts as manually priced when a manual unit gross was recorded.
    internal fun amounts() = ReturnedLineAmounts(
        originalLineId,
        quantityMilli,
        stockMilli,
        costMinor,
        netMinor,
        taxMinor,
        grossMinor,
        entitledNetMinor,
        entitledTaxMinor,
        entitledGrossMinor,
        discountMinor,
        manualUnitGrossMinor != null,
    )
}
