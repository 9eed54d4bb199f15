/*
 * Holds one invoice reprint record: the copy number, printer, user and optional reason.
 */
package sa.zalmetra.pos.data

data class ReprintAuditEntity(
    val id: String,
    val invoiceId: String,
    val printerId: String?,
    val copyNumber: Int,
    val userId: String,
    val reason: String? = null,
    val printedAtUtc: Long = System.currentTimeMillis(),
)
