/*
 * Prints a sales return receipt on every enabled cashier printer, after checking that the acting
 * user may do so. A stored return snapshot supplies the invoice, lines, payments and return
 * record. Fiscal metadata, the company profile and the logo are loaded once and shared by all
 * printers. Each printer decodes its own layout, builds rows from the shared sale receipt builder
 * plus return totals, and sends the document. Reprints also write one audit entry per printer.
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
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class InvoicePrinter(
    private val database: AppDatabase,
    // Resolves a fiscal document id into the receipt metadata used for printing; the flag is passed as false here.
    private val fiscalReceipt: suspend (fiscalDocumentId: String, createIfAbsent: Boolean) -> FiscalReceipt?,
    private val appContext: Context
) {
    /**
     * Returns one PrintResult per cashier printer, in printer order. The reprint flag switches the
     * required permission from REFUND to REPRINT and adds audit rows.
     */
    internal suspend fun printSalesReturn(
        id: String,
        userId: String,
        reprint: Boolean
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
                profile = profile,
                invoice = snapshot.invoice,
                lines = snapshot.lines,
                payments = snapshot.payments,
                documentMode = entity.templateId,
                reprint = reprint,
                taxEnabled = snapshot.original.taxTotalMinor > 0,
                thermalFullTax = false,
                layout = print,
                receipt = returnFiscal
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
                boldPrimary = print.bold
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
}
