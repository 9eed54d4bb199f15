/*
 * Prints sale invoices and credit notes for an invoice id. Sales go through enqueueSale, which
 * queues jobs behind a mutex on a main-thread scope and reports the outcome through a callback.
 * Credit notes are printed by a direct suspend call. Both end in printSale.
 *
 * printSale prints a stored sale: it checks permission for an English reprint, loads the invoice,
 * any fiscal document, lines, payments, company profile and logo, then sends one receipt to each
 * enabled cashier printer. For new sales that are not credit notes it also sends preparation slips
 * to the other printers whose routes match the sold items. Every send result is collected into the
 * returned list. The fiscal document comes from the injected supplier, whose default returns null,
 * so non-NORMAL invoices fail unless a real supplier is passed in.
 *
 * printSalesReturn prints a sales return receipt on every enabled cashier printer, after checking
 * that the acting user may do so. A stored return snapshot supplies the invoice, lines, payments
 * and return record. Fiscal metadata, the company profile and the logo are loaded once and shared
 * by all printers. Each printer decodes its own layout, builds rows from the shared sale receipt
 * builder plus return totals, and sends the document. Reprints also write one audit entry per
 * printer.
 *
 * Shift-summary and closing receipts are either returned as previews or sent to every enabled
 * cashier printer. Each entry point runs on the IO dispatcher and gathers receipt rows. For a
 * closing, the rows come from the archived closing when one exists; otherwise they are rebuilt
 * from the shift's invoices and vouchers between its open and close times, which requires the
 * shift to be closed. The rows are wrapped in a ReceiptDocument sized by a cashier printer's paper
 * width and styled by its decoded layout. Print failures are collected and raised only after every
 * printer has been tried.
 *
 * Receipts and cash-drawer commands go to stored printers through a PrinterGateway, using the
 * database to look up printers, the company profile and users. A test print builds a
 * ReceiptDocument and passes it to send. send records a print job, rasterizes the document,
 * encodes it to ESC/POS for the printer's profile, sends it, and then marks the job completed or
 * failed. Opening the drawer first checks the user's permission and the printer's setup, and
 * writes an audit entry whether or not the command succeeds.
 */
package sa.zalmetra.pos.printing

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.R
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.PrintJobEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.ReprintAuditEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr
import sa.zalmetra.shared.trInLanguage

/**
 * The fiscalReceipt supplier is called only for invoices whose fiscalMode is not NORMAL, and a
 * null result aborts printing for them.
 */
class InvoicePrinter(
    context: Context,
    private val database: AppDatabase,
    private val fiscalReceipt: suspend (String, Boolean) -> FiscalReceipt? = noFiscalReceipt,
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

    // Sale printing flow: loads an invoice with its lines, payments and company profile, then
    // prints cashier receipts and, when not reprinting or issuing a credit note, preparation slips.
    suspend fun printSale(
        invoiceId: String,
        reprint: Boolean,
        userId: String? = null,
        languageOverride: String? = null,
        creditNote: Boolean = false,
    ): List<PrintResult> {
        // «طباعة نسخة» فقط تقبل مسار اللغة والمعاملة بالإنجليزي؛ البيع الجديد يصدر عربياً كالعادة.
        require(languageOverride == null || (reprint && languageOverride == "EN")) { "Failed requirement." }
        // The override can only be "EN" on a reprint, so here the actor must exist, be active and
        // hold PRINT_ENGLISH; a null userId that finds no user fails this require.
        if (languageOverride != null) {
            val actor = userId?.let { database.securityDao().findUserById(it) }
            require(actor != null && actor.isActive && AccessControl.has(actor, AppPermission.PRINT_ENGLISH)) {
                tr("لا تملك صلاحية طباعة نسخة إنجليزية")
            }
        }
        // A missing invoice throws before any printer is touched, so nothing is printed or
        // audited.
        val invoice = (database.salesDao().findInvoice(invoiceId) ?: error(tr("الفاتورة غير موجودة")))
            // NORMAL invoices carry a null fiscalReceipt, so the credit-note check below always
            // rejects creditNote for them.
            val fiscalReceipt = if (invoice.fiscalMode != "NORMAL") {
                this.fiscalReceipt(invoiceId, creditNote)
                    ?: throw IllegalArgumentException(tr("تعذر تجهيز المستند الضريبي للطباعة؛ الفاتورة محفوظة ويمكن إعادة طباعتها"))
            } else null
            require(!creditNote || fiscalReceipt?.credit == true) { tr("لا يوجد إشعار دائن لهذه الفاتورة") }
            // A stored customer name wins, and the customer record is consulted only when the name
            // is null and a customerId exists.
            val printableInvoice = invoice.copy(
                customerName = invoice.customerName ?: invoice.customerId?.let { database.partnerDao().findCustomer(it)?.name },
            )
            val lines = database.salesDao().findLines(invoiceId)
            val payments = database.salesDao().findPayments(invoiceId)
            val company = database.settingsDao().getCompanyProfile() ?: CompanyProfileEntity()
            // A failing URI read or a null decode both fall back to the bundled drawable, so the
            // logo is always taken from one of the two sources.
            val logo = (company.logoUri?.let { runCatching {
                appContext.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream)
            }.getOrNull() } ?: BitmapFactory.decodeResource(appContext.resources, R.drawable.smco_logo))
            val printers = database.printingDao().getEnabledPrinters()
            val routes = database.printingDao().getRoutes()
            // Reprints and credit notes are cashier documents: without a cashier printer fail loudly
            // rather than report a silent success.
            check(!(reprint || creditNote) || printers.any { it.role == "CASHIER" }) { tr("لا توجد طابعة كاشير معرفة") }
            val results = mutableListOf<PrintResult>()
            printers.filter { it.role == "CASHIER" }.forEach { printer ->
                val layout = ReceiptLayout.decode(printer.layoutJson, printer.templateId)
                val compactReceipt = printer.templateId == "COMPACT"
                // The caller's override takes precedence over the printer's own receipt language,
                // so an "EN" reprint is English on every cashier printer.
                val receiptRows = saleReceiptRows(
                    company, printableInvoice, lines, payments, printer.templateId, reprint,
                    taxEnabled = receiptIncludesVat(printableInvoice, lines),
                    english = (languageOverride ?: printer.receiptLanguage) == "EN",
                    layout = layout, fiscal = fiscalReceipt,
                )
                // The drawer opens only for a new, completed, non-credit sale with a positive cash
                // payment, and only on printers set to auto-open.
                results += send(
                    printer,
                    invoiceId,
                    kind = if (reprint) "REPRINT" else "RECEIPT",
                    document = ReceiptDocument(
                        rows = receiptRows,
                        paperWidthMm = printer.paperWidthMm,
                        // Compact receipts never carry the logo.
                        logo = if (compactReceipt || "LOGO" !in layout.effectiveFields()) null else logo,
                        logoWidthPercent = company.logoWidthPercent,
                        spacingPercent = layout.spacingPercent,
                        bold = layout.bold,
                    ),
                    openDrawer = !reprint && !creditNote && printableInvoice.status == "COMPLETED"
                        && printer.autoOpenDrawer
                        && payments.any { it.method == "CASH" && it.amountMinor > 0 },
                )
                // The sequence number is the current audit count plus 2, so 0 earlier rows gives 2
                // and 1 gives 3. The count is re-read for each printer, so two cashier printers
                // get consecutive numbers.
                if (reprint) database.printingDao().insertReprintAudit(
                    ReprintAuditEntity(UUID.randomUUID().toString(), invoiceId, printer.id,
                        database.printingDao().reprintCount(invoiceId) + 2, requireNotNull(userId)),
                )
            }
            // This runs after all cashier receipts, so the cashier results come first in the
            // returned list.
            if (!reprint && !creditNote) printers.filter { it.role != "CASHIER" }.forEach { printer ->
                val printerRoutes = routes.filter { it.printerId == printer.id }
                // A line matches when a route names its product id or its product's category. A
                // product that is not found can still match by product id. The product is looked
                // up again for every line on every printer.
                val matched = lines.filter { line ->
                    val product = database.catalogDao().findProduct(line.productId)
                    printerRoutes.any {
                        (it.targetType == "PRODUCT" && it.targetId == line.productId)
                            || (it.targetType == "CATEGORY" && it.targetId == product?.categoryId)
                    }
                }
                // Printers with no matching lines are skipped, so they add no entry to the
                // results.
                if (matched.isNotEmpty()) send(
                    printer = printer,
                    invoiceId = invoiceId,
                    kind = "PREPARATION",
                    document = ReceiptDocument(
                        preparationReceiptRows(printableInvoice, matched, printer), printer.paperWidthMm,
                        spacingPercent = ReceiptLayout.decode(printer.layoutJson, printer.templateId).spacingPercent,
                        bold = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold,
                    ),
                ).let(results::add)
            }
            return results
    }

    /**
     * Returns one PrintResult per cashier printer, in printer order. The reprint flag switches the
     * required permission from REFUND to REPRINT and adds audit rows.
     */
    internal suspend fun printSalesReturn(
        id: String,
        userId: String,
        reprint: Boolean = false
    ): List<PrintResult> {
        val actor = database.securityDao().findUserById(userId)
        // A missing or inactive user fails here, before any printing is attempted.
        require(actor?.isActive == true &&
            AccessControl.has(actor, if (reprint) AppPermission.REPRINT else AppPermission.REFUND)) {
            tr("لا تملك صلاحية طباعة المرتجع")
        }
        val snapshot = salesReturnPrint(database, id)

        // Fiscal metadata is only loaded when the original invoice was not in NORMAL mode.
        val returnFiscal = if (snapshot.original.fiscalMode != "NORMAL") {
            // In non-NORMAL mode the return record must carry a fiscal document id; a missing id
            // or a null receipt throws.
            val fiscalDocumentId = requireNotNull(snapshot.record.fiscalDocumentId)
            requireNotNull(fiscalReceipt(fiscalDocumentId, false)) {
                tr("المرتجع محفوظ؛ تعذر تجهيز إشعاره للطباعة")
            }
        } else null

        // A missing profile falls back to default CompanyProfileEntity values.
        val profile = database.settingsDao().getCompanyProfile() ?: CompanyProfileEntity()
        // Any exception, null stream or undecodable image from the stored URI falls back to the
        // bundled drawable.
        val logo = profile.logoUri?.let { uri ->
            runCatching {
                appContext.contentResolver.openInputStream(Uri.parse(uri))
                    ?.use { stream -> BitmapFactory.decodeStream(stream) }
            }.getOrNull()
        } ?: BitmapFactory.decodeResource(appContext.resources, R.drawable.smco_logo)

        val targets = database.printingDao().getEnabledPrinters()
            .filter { it.role == "CASHIER" }
        // Only printers with role CASHIER count; none enabled means the call fails without
        // printing.
        require(targets.isNotEmpty()) {
            tr("لا توجد طابعة كاشير معرفة؛ المرتجع محفوظ")
        }
        return targets.map { entity ->
            val print = ReceiptLayout.decode(entity.layoutJson, entity.templateId)
            // Tax is shown only when the original invoice had tax. For example, gross 10000 with
            // debt reduction 3000 prints 3000 as debt reduction and 7000 as refunded.
            val rows = saleReceiptRows(
                company = profile,
                invoice = snapshot.invoice,
                lines = snapshot.lines,
                payments = snapshot.payments,
                template = entity.templateId,
                reprint = reprint,
                taxEnabled = snapshot.original.taxTotalMinor > 0,
                english = false,
                layout = print,
                fiscal = returnFiscal
            ) + listOf(
                ReceiptRow(tr("الفاتورة الأصلية: {0}", snapshot.original.invoiceNumber)),
                ReceiptRow(tr("تخفيض الآجل: {0}", Money(snapshot.record.debtReductionMinor).format())),
                ReceiptRow(tr("المبلغ المسترد: {0}", Money(snapshot.record.grossMinor - snapshot.record.debtReductionMinor).format())),
                ReceiptRow(snapshot.record.reason)
            ) + if (snapshot.record.retainedPriceMinor > 0) listOf(
                ReceiptRow(tr("فرق السعر غير المسترد: {0}", Money(snapshot.record.retainedPriceMinor).format()))
            ) else emptyList()
            val document = ReceiptDocument(
                rows = rows,
                paperWidthMm = entity.paperWidthMm,
                logo = logo.takeIf { entity.templateId != "COMPACT" && print.effectiveFields().contains("LOGO") },
                logoWidthPercent = profile.logoWidthPercent,
                spacingPercent = print.spacingPercent,
                bold = print.bold
            )
            val result = send(entity, id, "SALES_RETURN", document)
            // The audit row is written after send for each printer, whatever the returned result
            // holds.
            if (reprint) {
                database.printingDao().insertReprintAudit(
                    ReprintAuditEntity(UUID.randomUUID().toString(), id, entity.id,
                        database.printingDao().reprintCount(id) + 2, userId)
                )
            }
            result
        }
    }

    /**
     * The preview uses the first enabled printer whose role is CASHIER. Rows are built before the
     * printer lookup, so a row error surfaces before a missing-printer error.
     */
    suspend fun previewShift(openShiftId: String, actorId: String): ReceiptDocument = withContext(Dispatchers.IO) {
        val rows = ShiftSummaryPrint(database).rows(openShiftId, actorId)
        val printer = database.printingDao().getEnabledPrinters().firstOrNull { it.role == PrinterRole.CASHIER.name } ?: throw IllegalArgumentException(tr("لا توجد طابعة كاشير مفعلة"))
        ReceiptDocument(rows, printer.paperWidthMm, bold = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold)
    }

    suspend fun previewClosing(shiftId: String, reprint: Boolean, actorId: String? = null): ReceiptDocument = withContext(Dispatchers.IO) {
        // An archive entry takes precedence over rebuilding. In that case actorId must be
        // non-null, or requireNotNull throws.
        val rows = database.closingArchive().find(shiftId)?.let { SavedClosingPrint(database).rows(shiftId, requireNotNull(actorId), reprint) }
            ?: run {
                val user = actorId?.let { database.securityDao().findUserById(it) }
                // Balances are shown only for an existing, active actor holding CLOSING_BALANCES;
                // a null actorId yields false.
                val canView = user != null && user.isActive && AccessControl.has(user, AppPermission.CLOSING_BALANCES)
                val shift = requireNotNull(database.shiftDao().findById(shiftId)) { tr("المناوبة غير موجودة") }
                require(shift.status == ShiftStatus.CLOSED.name && shift.closedAtUtc != null) { tr("أغلق المناوبة أولاً") }
                val cashier = database.securityDao().findUserById(shift.userId)?.displayName ?: tr("موظف غير معروف")
                val company = database.settingsDao().getCompanyProfile()?.companyName ?: "SMCO"
                // This is non-null here because the require above rejects a shift with no close
                // time.
                val closeUtc = shift.closedAtUtc!!
                // The preview always passes false for the English flag, unlike printClosing, which
                // chooses the flag per printer.
                closingReceiptRows(company, shift, cashier, database.salesDao().getInvoicesBetween(shift.openedAtUtc, closeUtc), reprint, false, database.financeDao().getVouchersBetween(shift.openedAtUtc, closeUtc), canView)
            }
        val printer = database.printingDao().getEnabledPrinters().firstOrNull { it.role == PrinterRole.CASHIER.name } ?: throw IllegalArgumentException(tr("لا توجد طابعة كاشير مفعلة"))
        ReceiptDocument(rows, printer.paperWidthMm, bold = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold)
    }

    suspend fun printClosing(shiftId: String, reprint: Boolean, actorId: String?) = withContext(Dispatchers.IO) {
        val archive = database.closingArchive().find(shiftId)
        // An archived closing is reprinted from its saved rows.
        if (archive != null) {
            val rows = SavedClosingPrint(database).rows(shiftId, requireNotNull(actorId), reprint)
            val printers = database.printingDao().getEnabledPrinters().filter { it.role == PrinterRole.CASHIER.name }
            require(printers.isNotEmpty()) { tr("لا توجد طابعة كاشير مفعلة؛ أضفها من الإعدادات") }
            // Every cashier printer is tried before the check, and a single Failure among them
            // raises an IllegalStateException.
            printers.map { printer ->
            send(printer, "SHIFT-$shiftId", if (reprint) "CLOSING_REPRINT" else "CLOSING", ReceiptDocument(rows, printer.paperWidthMm, bold = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold))
        }.any { it is PrintResult.Failure }.let { failed -> check(!failed) { tr("تعذرت الطباعة؛ الإقفال محفوظ ويمكن إعادة طباعته") } }
                return@withContext
        }
        // Comparing with true turns a null actorId or an unknown user into false.
        val canViewBalances = actorId?.let { database.securityDao().findUserById(it) }?.let { it.isActive && AccessControl.has(it, AppPermission.CLOSING_BALANCES) } == true
        val shift = checkNotNull(database.shiftDao().findById(shiftId)) { tr("المناوبة غير موجودة") }
        require(shift.status == ShiftStatus.CLOSED.name && shift.closedAtUtc != null) { tr("أغلق المناوبة أولًا") }
        val cashier = database.securityDao().findUserById(shift.userId)?.displayName ?: tr("موظف غير معروف")
        val company = database.settingsDao().getCompanyProfile()?.companyName ?: "SMCO"
        val closeUtc = requireNotNull(shift.closedAtUtc)
        val invoices = database.salesDao().getInvoicesBetween(shift.openedAtUtc, closeUtc)
        val printers = database.printingDao().getEnabledPrinters().filter { it.role == PrinterRole.CASHIER.name }
        require(printers.isNotEmpty()) { tr("لا توجد طابعة كاشير مفعلة؛ أضفها من الإعدادات") }
        val vouchers = database.financeDao().getVouchersBetween(shift.openedAtUtc, closeUtc)
        // Rows are rebuilt for each printer because the language flag depends on whether that
        // printer's receiptLanguage is "EN".
        val failures = printers.map { printer ->
            val rows = closingReceiptRows(company, shift, cashier, invoices, reprint, printer.receiptLanguage == "EN", vouchers, canViewBalances)
            send(printer, "SHIFT-${shift.id}", if (reprint) "CLOSING_REPRINT" else "CLOSING", ReceiptDocument(rows, printer.paperWidthMm, bold = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold))
        }.filterIsInstance<PrintResult.Failure>()
        // The error message carries the number of failed printers. This method never writes the
        // closing data, so a failure here leaves it as it was.
        if (failures.isNotEmpty()) error(tr("تعذرت الطباعة على {0} طابعة؛ الإقفال محفوظ ويمكن إعادة طباعته", failures.size))
    }

    /**
     * An unknown printer id throws IllegalStateException. A missing company profile falls back to
     * a default-constructed CompanyProfileEntity. Gateway failures come back as the returned
     * PrintResult and are not thrown.
     */
    suspend fun printTest(printerId: String): PrintResult {
        val printer = database.printingDao().findPrinter(printerId)
            ?: throw IllegalStateException(tr("الطابعة غير موجودة"))
        val company = database.settingsDao().getCompanyProfile() ?: CompanyProfileEntity()
        // The millisecond timestamp becomes the invoiceId in the job payload. Two tests in the
        // same millisecond share it, but each job still gets its own UUID.
        val id = "TEST-${System.currentTimeMillis()}"
        val document = ReceiptDocument(
            rows = listOf(
                ReceiptRow(company.companyName, 32f, true, ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("اختبار الطابعة ناجح"), 25f, true, ReceiptAlign.CENTER),
                ReceiptRow(printer.name, 22f, align = ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("{0} • {1} مم", printer.transport, printer.paperWidthMm), align = ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("العربية: أهلاً وسهلاً"), align = ReceiptAlign.CENTER)
            ),
            paperWidthMm = printer.paperWidthMm
        )
        return send(printer, id, "TEST", document)
    }

    /**
     * receiptLanguage must equal "EN" exactly to pass true to trInLanguage. Any other value passes
     * false.
     */
    private fun PrinterEntity.localizedText(value: String, vararg args: Any): String =
        trInLanguage(receiptLanguage == "EN", value, *args)

    suspend fun openDrawer(printerId: String, userId: String, manualSale: Boolean = false) {
        val user = database.securityDao().findUserById(userId)
        // Opening for a manual sale needs OPEN_DRAWER. Any other opening needs the PRINTERS
        // permission.
        val required = if (manualSale) AppPermission.OPEN_DRAWER else AppPermission.PRINTERS
        if (user == null || !user.isActive || !AccessControl.has(user, required)) {
            throw IllegalArgumentException(tr("لا تملك صلاحية فتح الدرج"))
        }
        val printer = database.printingDao().findPrinter(printerId)
            ?: throw IllegalStateException(tr("الطابعة غير موجودة"))
        // Only a CASHIER printer whose drawerMode is PIN2 or PIN5 can open the drawer.
        if (printer.role != "CASHIER" || printer.drawerMode !in setOf("PIN2", "PIN5")) {
            throw IllegalArgumentException(tr("حدد منفذ الدرج في إعداد الطابعة أولًا"))
        }
        // PIN5 maps to argument 1 and PIN2 to argument 0.
        val command = EscPos.openCashDrawer(if (printer.drawerMode == "PIN5") 1 else 0)
        val result = gateway.send(printer, command)
        // The audit row is written before the failure is rethrown, so failed attempts are logged
        // as well.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(),
                action = "DRAWER",
                entityType = "PRINTER",
                entityId = printer.id,
                userId = userId,
                summary = if (result is PrintResult.Success) "Drawer command sent" else "Drawer command failed"
            )
        )
        if (result is PrintResult.Failure) throw IllegalStateException(result.message)
    }

    private suspend fun send(
        printer: PrinterEntity,
        invoiceId: String,
        kind: String,
        document: ReceiptDocument,
        openDrawer: Boolean = false
    ): PrintResult {
        val job = PrintJobEntity(
            id = UUID.randomUUID().toString(),
            invoiceId = invoiceId,
            printerId = printer.id,
            kind = kind,
            payloadJson = "{\"invoiceId\":\"$invoiceId\"}"
        )
        database.printingDao().insertJobs(listOf(job))
        val bitmap = ReceiptRasterizer.render(document)
        val escPos = ProfileReceiptEncoder.encode(bitmap, PrinterProfile.find(printer.profileId), printer.cutMode)
        // When requested, the drawer bytes are appended after the receipt bytes so both go out in
        // one send. Otherwise an empty array is appended.
        val drawer = if (openDrawer && printer.drawerMode in setOf("PIN2", "PIN5"))
            EscPos.openCashDrawer(if (printer.drawerMode == "PIN5") 1 else 0) else ByteArray(0)
        val result = gateway.send(printer, escPos + drawer)
        // On success, the job gets a completion time and no message. On failure, it stores the
        // gateway's message and a null time.
        when (result) {
            PrintResult.Success ->
                database.printingDao().updateJob(job.id, "COMPLETED", null, System.currentTimeMillis())
            is PrintResult.Failure ->
                database.printingDao().updateJob(job.id, "FAILED", result.message, null)
        }
        return result
    }
}
