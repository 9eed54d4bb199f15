/*
 * Records a voucher amount against an account, with optional counter-account, customer, supplier
 * and shift references, plus a voided flag and the creating user's id.
 */
package sa.zalmetra.pos.data

/**
 * voucherDateUtc defaults to System.currentTimeMillis(), which is read afresh each time an
 * instance is built without a date, and purpose defaults to "GENERAL".
 */
data class VoucherEntity(
    val id: String,
    val number: String,
    val type: String,
    val accountId: String,
    val counterAccountId: String? = null,
    val customerId: String? = null,
    val supplierId: String? = null,
    val amountMinor: Long,
    val partyName: String? = null,
    val paymentMethod: String? = null,
    val description: String,
    val externalReference: String? = null,
    val purpose: String = "GENERAL",
    val voucherDateUtc: Long = System.currentTimeMillis(),
    val shiftId: String? = null,
    val isVoided: Boolean = false,
    val createdByUserId: String
)
