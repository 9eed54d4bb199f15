/*
 * Pairs a document id with a code string; equality compares both fields.
 */
package sa.zalmetra.pos.fiscal

data class FiscalReconciliationIssue(
    val documentId: String,
    val code: String,
)
