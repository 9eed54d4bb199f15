/*
 * Holds one stored line of a fiscal document, tied to its document by documentId and ordered
 * within it by ordinal. Quantities and amounts are Long integers and prices are strings.
 * originalLineId and rateBasisPoints may be null.
 */
package sa.zalmetra.pos.fiscal

data class FiscalLineEntity(
    val id: String,
    val documentId: String,
    val ordinal: Int,
    val originalLineId: String?,
    val productId: String,
    val nameAr: String,
    val nameEn: String,
    val unitCode: String,
    val quantityMilli: Long,
    val stockQuantityMilli: Long,
    val netUnitPrice: String,
    val category: String,
    val rateBasisPoints: Int?,
    val reasonCode: String,
    val reason: String,
    val lineAllowanceMinor: Long,
    val lineNetMinor: Long,
    val lineVatMinor: Long,
    val documentAllowanceMinor: Long,
    val taxableMinor: Long,
    val costMinor: Long,
    val inputUnitPrice: String = "",
    val priceIncludesVat: Boolean = false
)
