/*
 * Holds one document's state, issues JSON, nullable HTTP status and icv value.
 */
package sa.zalmetra.pos.fiscal

data class FiscalProblem(
    val documentId: String,
    val state: String,
    val issuesJson: String,
    val httpStatus: Int?,
    val icv: Long,
)
