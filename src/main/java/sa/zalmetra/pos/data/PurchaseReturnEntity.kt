/*
 * Immutable record of one recorded purchase return against a supplier invoice, with its money
 * totals and supplier credit details.
 */
package sa.zalmetra.pos.data

/**
 * Only accountId, voucherId and supplierCreditDate may be null; retainedPriceMinor defaults to
 * zero.
 */
data class PurchaseReturnEntity(
    val id:String,val number:String,val invoiceId:String,val supplierId:String,val returnedAtUtc:Long,
    val totalMinor:Long,val taxMinor:Long,val refundedMinor:Long,val supplierReductionMinor:Long,val accountId:String?,val voucherId:String?,
    val supplierCreditNumber:String,val reason:String,val userId:String,val fingerprint:String,val costVarianceMinor:Long,
    val retainedPriceMinor:Long = 0,val supplierCreditDate: String? = null
)
