/*
 * Holds a stored signed invoice with its chain data, payload digest, unit, endpoint kind and
 * creation time.
 */
package sa.zalmetra.pos.fiscal

data class FiscalPacketEntity(
    val documentId: String,
    val unitId: String,
    val uuid: String,
    val icv: Long,
    val invoiceHash: String,
    val previousInvoiceHash: String,
    val signedXml: ByteArray,
    val payloadSha256: String,
    val certificateFingerprint: String,
    val endpointKind: String,
    val createdAtUtc: Long,
)
