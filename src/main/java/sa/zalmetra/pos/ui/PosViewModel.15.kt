/*
 * Backs the point-of-sale screen: it saves printer layouts, reprints invoices in the default
 * language or English, loads a sale into selectedSale, and passes sales-return lookups to the
 * repository with the current user's id. Outcomes reach the UI as PosEvent.Message values sent on
 * eventChannel.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.ReturnableSale
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.data.SalesReturnReview
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val invoicePrinter: InvoicePrinter
) : ViewModel() {
    private val selectedSale = MutableStateFlow<SaleDetails?>(null)
    /**
     * A rendezvous channel by default, so each send suspends until the UI collects it.
     */
    internal val eventChannel = Channel<PosEvent>()

    fun savePrinterAppearance(printerId: String, language: String, layoutJson: String, saved: () -> Unit) {
        launchOperation(tr("تم حفظ تنسيق الطابعة")) {
            authorize(AppPermission.PRINTERS)
            repository.savePrinterAppearance(printerId, language, layoutJson, requireUser().id)
            // Runs only after the repository save returns, so an exception there skips the
            // callback.
            saved()
        }
    }

    fun reprintInvoice(invoiceId: String) = reprintWithLanguage(invoiceId, null)

    fun reprintInvoiceEnglish(invoiceId: String) = reprintWithLanguage(invoiceId, "EN")

    /**
     * A null language needs REPRINT, while "EN" needs PRINT_ENGLISH; no other value is passed
     * here.
     */
    private fun reprintWithLanguage(invoiceId: String, language: String?) {
        val permission =
            if (language == "EN") AppPermission.PRINT_ENGLISH
            else AppPermission.REPRINT
        // A denied check returns before any coroutine starts, so nothing is printed or sent.
        if (!ensurePermission(permission)) return

        viewModelScope.launch {
            runCatching {
                invoicePrinter.printSale(
                    saleId = invoiceId,
                    includeKitchen = true,
                    userId = requireUser().id,
                    language = language
                )
            }.onSuccess {
                // If any result is a Failure, only the first one's message is shown; otherwise the
                // success text is shown.
                val failure = it.filterIsInstance<PrintResult.Failure>().firstOrNull()
                eventChannel.send(PosEvent.Message(failure?.message ?: tr("تمت إعادة الطباعة")))
            }.onFailure {
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذرت إعادة الطباعة")))
            }
        }
    }

    fun selectInvoice(invoiceId: String) {
        viewModelScope.launch {
            // On failure selectedSale keeps its previous value.
            runCatching { repository.saleDetails(invoiceId) }
                .onSuccess { selectedSale.value = it }
                .onFailure { eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر فتح الفاتورة"))) }
        }
    }

    /**
     * Not wrapped, so errors reach the suspending caller.
     */
    internal suspend fun returnableSale(id: String): ReturnableSale =
        repository.salesReturns.details(id, requireUser().id)

    internal suspend fun reviewSalesReturn(id: String, lines: List<ReturnLineRequest>): SalesReturnReview =
        repository.salesReturns.preview(id, lines, requireUser().id)

}
