/*
 * Holds one fiscal document's identifiers, issue time, Long amounts and a JSON string as an
 * immutable value.
 */
package sa.zalmetra.pos.fiscal

data class FiscalDocumentState(
    val documentId: String,
    val originalId: String?,
    val kind: String,
    val mode: String,
    val issuedAtUtc: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val roundingMinor: Long,
    val payableMinor: Long,
    val phaseTwoJson: String,
    val state: String?,
    val corrections: Int = 0,
)
