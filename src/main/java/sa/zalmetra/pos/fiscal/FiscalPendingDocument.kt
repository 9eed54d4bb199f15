/*
 * Identifies an issued document by id, subtype and UTC issue time.
 */
package sa.zalmetra.pos.fiscal

data class FiscalPendingDocument(
    val documentId: String,
    val subtype: String,
    val issuedAtUtc: Long
)
