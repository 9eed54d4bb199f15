/*
 * Completes a point-of-sale sale after a chain of guards and then resets the order. executeSale
 * checks the internal payment claim, the loyalty redemption, permissions, the open shift and the
 * cart. It then requires the payments to sum exactly to the cart total and saves the sale through
 * the repository in a coroutine. After a successful save it clears the shared order state, queues
 * the invoice for printing with reportSalePrint as the callback, and emits SaleCompleted. The
 * completing flag guards the whole path against a second submission.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

/** Controller state: sale orchestration, shifts and invoice printing. */
class PosViewModel(
    private val repository: PosRepository,
    private val invoicePrinter: InvoicePrinter
) : ViewModel() {

    /**
     * Callers must pass internalApproved as true once the cashier has approved the claim, or the
     * sale is refused.
     */
    private fun executeSale(payments: List<PaymentDraft>, internalApproved: Boolean=false) {
        // An internal payment claim must be approved instead of collecting the amount again.
        if (internalPaymentClaim.value.isNotEmpty() && !internalApproved) {
            eventChannel.trySend(PosEvent.Message(tr("راجع إقرار التحصيل الداخلي واعتمده بدل تحصيل المبلغ مجددًا")))
            return
        }
        // Refuse a redemption if loyalty was turned off or the point value changed since
        // the redemption was chosen.
        if (loyaltyRedeemed.value > 0 && (!state.value.loyaltyConfig.isEnabled
                || redeemedPointValue != state.value.loyaltyConfig.pointValueMinor)) {
            // Clearing the redemption first means the next attempt starts without the stale
            // points.
            clearRedemption()
            eventChannel.trySend(PosEvent.Message(tr("أعد اختيار رصيد النقاط")))
            return
        }
        if (!ensurePermission(AppPermission.SELL) || !ensureOpenShift() || cart.value.isEmpty() ||
            completing.value
        ) {
            // This return sends no message of its own. An empty cart, or a sale already in
            // progress with completing set to true, is dropped, so a double tap cannot submit
            // twice.
            return
        }
        // A promotion on any line changes the total the redemption was chosen against:
        // clear the redemption and let the cashier review the total before paying again.
        if (loyaltyRedeemed.value > 0L && state.value.cart.any { it.promotionDiscountMinor > 0L }) {
            clearRedemption()
            eventChannel.trySend(PosEvent.Message(
                tr("تغير العرض؛ راجع الإجمالي ثم أعد الدفع")))
            return
        }
        // The flag is set before the payment check so overlapping calls see it; every early exit
        // below has to reset it.
        completing.value = true
        // The total and the saved lines come from this one snapshot, so cart edits made while the
        // save is suspended do not change what is stored.
        val snapshot = state.value.cart
        val total = Money(snapshot.sumOf { it.calculation.total.minor })
        val tendered = payments.sumOf { it.amount.minor }
        // For a total of 1500 minor units, payments of 1000 and 500 pass, while 1000 and 600 fail.
        // Payments of -100 and 1600 sum to 1500 but are rejected by the negative check.
        if (payments.isEmpty() || tendered != total.minor || payments.any { it.amount.minor < 0 }) {
            completing.value = false
            viewModelScope.launch {
                eventChannel.send(PosEvent.Message(tr("مجموع طرق الدفع لا يساوي إجمالي الفاتورة")))
            }
            return
        }
        // Zero entries pass the check but are not saved: cash 1500 with card 0 stores only the
        // cash payment.
        val nonZeroPayments = payments.filter { it.amount.minor > 0 }
        // The user id is read before launching, so the sale is recorded for the user at the time
        // of the tap.
        val userId = requireUser().id
        viewModelScope.launch {
            runCatching {
                repository.completeSale(
                    snapshot,
                    nonZeroPayments,
                    userId,
                    orderType.value,
                    selectedCustomerId.value,
                    redeemedPoints = loyaltyRedeemed.value,
                    diningLabel = diningLabel.value,
                    sourceOrderId = sourceOrderId,
                    internalPaymentClaim = internalPaymentClaim.value
                )
            }.onSuccess { result ->
                runCatching { sourceCompleted?.invoke() }
                // Order state is reset only after a successful save; on failure the cart stays for
                // a retry. The source callback runs inside runCatching, so an error there does not
                // skip this reset.
                sourceOrderId = null
                sourceCompleted = null
                internalPaymentClaim.value = ""
                cart.value = emptyList()
                resetOrderService()
                diningLabel.value = ""
                selectedCustomerId.value = null
                loyaltyRedeemed.value = 0
                // Queue the invoice for printing and report the print outcome.
                invoicePrinter.enqueueSale(result.invoiceId, userId, onEnqueued = ::reportSalePrint)
                eventChannel.send(
                    PosEvent.SaleCompleted(
                        result.invoiceId, result.invoiceNumber, result.total, null
                    )
                )
                // In phase two, schedule the fiscal dispatch; a failure here never undoes
                // the committed sale.
                getFiscalIssuance()?.runCatching {
                    // A null issuance skips this step, and errors from status or scheduleDispatch
                    // are swallowed.
                    if (status().mode == "PHASE_TWO") scheduleDispatch()
                }
            }.onFailure {
                // The cart and payments are kept, so the cashier can try again.
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر حفظ الفاتورة")))
            }
            // The flag is cleared after either outcome, which allows the next sale.
            completing.value = false
        }
    }

    /**
     * Reports print problems for a just-completed sale: the number of failed print jobs,
     * or the error when the whole print request failed.
     */
    private fun reportSalePrint(result: Result<List<PrintResult>>) {
        result
            .onSuccess { results ->
                val failures = results.count { it is PrintResult.Failure }
                // Only Failure results are counted, so three jobs with one failure report 1. A
                // list with no failures, or an empty list, shows nothing.
                if (failures > 0)
                    eventChannel.trySend(PosEvent.Message(
                        tr("حُفظت الفاتورة وتعذرت {0} مهمة طباعة", failures)
                    ))
            }
            .onFailure { error ->
                eventChannel.trySend(PosEvent.Message(
                    tr("حُفظت الفاتورة ولم تُطبع: {0}. أعد طباعتها من الفواتير السابقة",
                       error.message ?: tr("خطأ غير معروف"))
                ))
            }
    }

}
