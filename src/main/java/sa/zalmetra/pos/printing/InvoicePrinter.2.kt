/*
 * Prints a stored sale: it checks permission for an English reprint, loads the invoice, any fiscal
 * document, lines, payments, company profile and logo, then sends one receipt to each enabled
 * cashier printer. For new sales that are not credit notes it also sends preparation slips to the
 * other printers whose routes match the sold items. Every send result is collected into the
 * returned list. The fiscal document comes from the injected supplier, whose default returns null,
 * so non-NORMAL invoices fail unless a real supplier is passed in.
 */
package sa.zalmetra.pos.printing

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.util.UUID
import sa.zalmetra.pos.R
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.ReprintAuditEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

/**
 * The fiscalReceipt supplier is called only for invoices whose fiscalMode is not NORMAL, and a
 * null result aborts printing for them.
 */
class InvoicePrinter(
    private val appContext: Context,
    private val database: AppDatabase,
    private val fiscalReceipt: suspend (invoiceId: String, credit: Boolean) -> FiscalReceipt? = { _, _ -> null },
) {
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
            val actor = database.securityDao().findUserById(userId)
            require(actor != null && actor.isActive() && AccessControl.has(actor, AppPermission.PRINT_ENGLISH)) {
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
                    includeVat = receiptIncludesVat(printableInvoice, lines),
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
                        paperMm = printer.paperWidthMm,
                        // Compact receipts never carry the logo.
                        logo = if (compactReceipt || "LOGO" !in layout.effectiveFields()) null else logo,
                        logoWidthPercent = company.logoWidthPercent,
                        spacingPercent = layout.spacingPercent,
                        boldText = layout.bold,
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
                        database.printingDao().reprintCount(invoiceId) + 2, userId),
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
                        boldText = ReceiptLayout.decode(printer.layoutJson, printer.templateId).bold,
                    ),
                ).let(results::add)
            }
            return results
    }

}
