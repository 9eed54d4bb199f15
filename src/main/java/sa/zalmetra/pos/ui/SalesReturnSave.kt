/*
 * Submits a reviewed sales return and reports the outcome through Compose state shared with the
 * screen. It sends the lines captured by the preview step, along with the reason text and the
 * review's hash, and busy is cleared whether the save succeeds or fails.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.SalesReturnReview
import sa.zalmetra.shared.tr

class SalesReturnSave(
    private val save: suspend (
        String,
        String,
        List<ReturnLineRequest>,
        String,
        String,
    ) -> SalesReturnEntity,
    private val requestId: String,
    private val invoiceId: String,
    private val review: SalesReturnReview,
    private val close: () -> Unit,
    private val reviewedLines: MutableState<List<ReturnLineRequest>>,
    private val reason: MutableState<String>,
    private val error: MutableState<String>,
    private val reviewed: MutableState<SalesReturnReview?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            save(
                requestId,
                invoiceId,
                reviewedLines.value,
                reason.value,
                review.hash,
            )
            // close runs only when save returns without throwing.
            close()
        } catch (exception: Exception) {
            error.value =
                exception.message ?: tr("تعذر حفظ المرتجع")
            // A failed save also clears reviewed, which discards the review that the submitted
            // hash came from.
            reviewed.value = null
        } finally {
            busy.value = false
        }
    }
}
