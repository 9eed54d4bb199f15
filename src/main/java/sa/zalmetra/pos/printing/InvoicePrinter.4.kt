/*
 * Builds shift-summary and closing receipts, and either returns them as previews or sends them to
 * every enabled cashier printer. Each entry point runs on the IO dispatcher and gathers receipt
 * rows. For a closing, the rows come from the archived closing when one exists; otherwise they are
 * rebuilt from the shift's invoices and vouchers between its open and close times, which requires
 * the shift to be closed. The rows are wrapped in a ReceiptDocument sized by a cashier printer's
 * paper width and styled by its decoded layout. Print failures are collected and raised only after
 * every printer has been tried.
 */
package sa.zalmetra.pos.printing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class InvoicePrinter(private val database: AppDatabase) {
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
}
