package sa.zalmetra.pos.printing

import kotlinx.coroutines.CoroutineScope

/** Builds the coroutine block that prints a queued sale with the remaining options left at their defaults. */
internal fun invoicePrinterEnqueueSaleResult(
    printer: InvoicePrinter, invoiceId: String, actor: String,
): suspend CoroutineScope.() -> List<PrintResult> = { printer.printSale(invoiceId, false, actor) }
