/*
 * Records sales returns and reprints them. A save posts the return under the current user, reloads
 * the sale details, schedules fiscal dispatch when that is configured, then prints. Print problems
 * are reported as events on the channel rather than as errors, so the saved return is still
 * returned.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val invoicePrinter: InvoicePrinter,
    private val fiscalIssuance: FiscalIssuance? = null
) : ViewModel() {
    private val selectedSale = MutableStateFlow<SaleDetails?>(null)

    val eventChannel = Channel<PosEvent>(Channel.BUFFERED)

    internal suspend fun saveSalesReturn(
        id: String,
        invoice: String,
        lines: List<ReturnLineRequest>,
        reason: String,
        hash: String
    ): SalesReturnEntity {
        val userId = requireUser().id
        val saved = repository.salesReturns.post(id, invoice, lines, reason, hash, userId)
        // Reloads the invoice after posting so the held sale reflects the new return.
        selectedSale.value = repository.saleDetails(invoice)
        // A dispatch failure is swallowed so it cannot stop printing or the return of the saved
        // entity.
        try { fiscalIssuance?.scheduleDispatch() } catch (_: Throwable) { }
        // A failed print does not undo the saved return; the user is told it can be reprinted.
        val printResults = try { invoicePrinter.printSalesReturn(saved.id, userId) } catch (_: Throwable) { null }
        // The message is sent when printing threw (null) or when any result is a Failure.
        if (printResults?.none { it is PrintResult.Failure } != true) {
            eventChannel.send(PosEvent.Message(tr("المرتجع محفوظ؛ تعذرت الطباعة ويمكن إعادتها من سجل المرتجع")))
        }
        return saved
    }

    internal fun reprintSalesReturn(id: String) = launchOperation(tr("تم إرسال المرتجع للطابعة")) {
        authorize(AppPermission.REPRINT)
        // The first Failure becomes an IllegalStateException carrying its message through error.
        invoicePrinter.printSalesReturn(id, requireUser().id, true)
            .filterIsInstance<PrintResult.Failure>().firstOrNull()?.let { failure ->
                error(failure.message)
            }
    }
}
