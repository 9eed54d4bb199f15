/*
 * Requests the return of a given quantity from one source line.
 */
package sa.zalmetra.pos.data

data class ReturnLineRequest(
    val sourceKey: String,
    val quantityMilli: Long,
    val manualUnitGrossMinor: Long? = null,
)
