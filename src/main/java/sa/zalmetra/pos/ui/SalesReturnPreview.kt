/*
 * Requests a review of return rows for one invoice and writes the result into Compose state shared
 * with the screen. Each outcome either stores the review or sets error, and busy is cleared
 * afterwards.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.SalesReturnReview
import sa.zalmetra.shared.tr

class SalesReturnPreview(
    private val preview: suspend (String, List<ReturnLineRequest>) -> SalesReturnReview,
    private val invoiceId: String,
    private val rows: List<ReturnLineRequest>,
    private val reviewedLines: MutableState<List<ReturnLineRequest>>,
    private val reviewed: MutableState<SalesReturnReview?>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val review = preview(invoiceId, rows)
            // Rows are recorded only after preview returns, so reviewedLines always matches the
            // review held in reviewed.
            reviewedLines.value = rows
            reviewed.value = review
            error.value = ""
        } catch (exception: Exception) {
            error.value = exception.message ?: tr("راجع الكمية والسعر")
        } finally {
            busy.value = false
        }
    }
}
