package sa.zalmetra.pos.fiscal

/**
 * One prepared, signed invoice with its chain data.
 */
data class FiscalPacketDraft(
    val documentId: String,
    val uuid: String,
    val icv: Long,
    val invoiceHash: String,
    val previousInvoiceHash: String,
    val signedXml: ByteArray,
    val certificateFingerprint: String,
)
