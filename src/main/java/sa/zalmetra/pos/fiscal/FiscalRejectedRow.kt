/*
 * Value row holding a document's id, kind, number, two JSON strings, issue time and payable
 * amount.
 */
package sa.zalmetra.pos.fiscal

data class FiscalRejectedRow(
    val documentId: String,
    val kind: String,
    val number: Long,
    val phaseTwoJson: String,
    val issuedAtUtc: Long,
    val payableMinor: Long,
    val issuesJson: String,
)
