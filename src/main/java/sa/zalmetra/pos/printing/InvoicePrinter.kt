/*
 * Prints sale invoices and credit notes for an invoice id. Sales go through enqueueSale, which
 * queues jobs behind a mutex on a main-thread scope and reports the outcome through a callback.
 * Credit notes are printed by a direct suspend call. Both end in printSale.
 */
package sa.zalmetra.pos.printing

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.data.AppDatabase

class InvoicePrinter(
    context: Context,
    private val database: AppDatabase,
    private val fiscalReceipt: suspend (String, Boolean) -> FiscalReceipt = ::receiptFor,
) {
    private val appContext = context.applicationContext
    private val gateway = PrinterGateway(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sales still print.
     */
    private val printScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val salePrintQueue = Mutex()

    fun enqueueSale(
        invoiceId: String,
        actor: String,
        finished: (Result<List<PrintResult>>) -> Unit,
    ) {
        // Started undispatched; the mutex runs one print job at a time and the
        // printing itself happens on the IO dispatcher.
        printScope.launch(start = CoroutineStart.UNDISPATCHED) {
            salePrintQueue.withLock {
                // runCatching turns any exception from printing into a failed Result, so finished
                // is still called.
                val result = runCatching {
                    withContext(Dispatchers.IO) { printSale(invoiceId, false, actor) }
                }
                // The callback runs on the scope's main dispatcher while the lock is still held,
                // so the next queued sale waits until it returns.
                finished(result)
            }
        }
    }

    /**
     * This path does not take salePrintQueue and runs in the caller's coroutine context.
     */
    suspend fun printCreditNote(invoiceId: String, userId: String): List<PrintResult> =
        printSale(invoiceId, false, userId, creditNote = true)

}
