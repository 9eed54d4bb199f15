/*
 * Stores a document's cleared XML bytes with a payload digest and receipt time.
 */
package sa.zalmetra.pos.fiscal

data class FiscalClearanceEntity(val documentId: String, val clearedXml: ByteArray, val clearedPayloadSha256: String, val receivedAtUtc: Long)
