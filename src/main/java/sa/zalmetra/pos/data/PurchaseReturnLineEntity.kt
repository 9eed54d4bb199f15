/*
 * Immutable record of one returned product line, tied to its return and original line.
 */
package sa.zalmetra.pos.data

/**
 * entitledGrossMinor and entitledTaxMinor default to -1, apart from any real zero amount.
 */
data class PurchaseReturnLineEntity(
    val id:String,val returnId:String,val originalLineId:String,val productId:String,val productName:String,
    val quantityMilli:Long,val totalMinor:Long,val taxMinor:Long,val bookCostMinor:Long,
    val entitledGrossMinor: Long = -1L,
    val entitledTaxMinor: Long = -1L,
    val manualUnitGrossMinor: Long? = null
)
