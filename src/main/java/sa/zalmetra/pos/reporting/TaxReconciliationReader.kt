/*
 * Builds a tax reconciliation pack for a period by reading sales invoices, refunds, purchases,
 * purchase returns and fiscal documents in one Room transaction. Each sale or refund that does not
 * use the NORMAL mode is matched to its fiscal document by operation key and followed to its
 * latest correction. Every gap it finds becomes a review line. The local reconcile step fills
 * shared collections in order: rows, matched keys and fiscal documents by key. The later totals,
 * sheets and the unmatched-document check all read those collections, so the reconcile loops must
 * run first. The result is a set of workbook sheets plus a flat list of text lines holding the
 * same content.
 */
package sa.zalmetra.pos.reporting

import androidx.room.withTransaction
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SupplierDateBasis
import sa.zalmetra.pos.data.SupplierDocumentDates
import sa.zalmetra.pos.data.PurchaseReturnMath
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity
import sa.zalmetra.pos.fiscal.FiscalVatReport

/**
 * Cross-checks sales and purchase documents with their current fiscal documents for a
 * period measured in Riyadh time, and builds the reconciliation workbook and text lines.
 */
class TaxReconciliationReader(private val db: AppDatabase) {
    /**
     * Builds the reconciliation pack for the half-open period [from, until). Access is checked
     * through [FinancialOverviewReader] before anything is read.
     */
    suspend fun read(
        from: Long,
        until: Long,
        user: String,
        supplierBasis: SupplierDateBasis = SupplierDateBasis.RECORDED,
    ): TaxAuditPack = db.withTransaction {
        // This runs first inside the transaction, so nothing is read if the access check throws.
        FinancialOverviewReader(db).requireAccess(user, true)
        // The limit is 366 × 86,400,000 = 31,622,400,000 ms, so a full leap year still fits. The
        // 366L keeps the multiplication in Long.
        require(from >= 0 && until > from && until - from <= 366L * 86_400_000L) {
            "اختر فترة لا تتجاوز سنة"
        }
        // This fetch is re-filtered below, so only invoices whose own date lies in [from, until)
        // count as sales. Refunds are taken from this same fetched list.
        val salesInPeriod = db.salesDao().getInvoicesBetween(from, until - 1L)
        // REFUNDED invoices stay in sales because the original sale still belongs to the period in
        // which it was made.
        val sales = salesInPeriod
            .filter { it.status in setOf("COMPLETED", "REFUNDED") && it.invoiceDateUtc in from until until }
        // A nullable refundedAtUtc never falls in the range. This guarantees that refundedAtUtc is
        // non-null for the later requireNotNull in saleRows.
        val salesReturns = salesInPeriod
            .filter { it.status == "REFUNDED" && it.refundedAtUtc in from until until }
        // All purchases are kept, not only those in the period, so that returns can show their
        // original invoice even when it was recorded earlier.
        val purchasesById = db.purchaseDao().allPurchases().associateBy { it.id }
        val purchases = purchasesById.values
            .filter {
                if (it.status != "COMPLETED") return@filter false
                // With the SUPPLIER_DOCUMENT basis, reportingTime gets both the supplier's stored
                // date and the recorded time. With the default RECORDED basis, only the recorded
                // time decides.
                val evidenceAt = if (supplierBasis == SupplierDateBasis.SUPPLIER_DOCUMENT) {
                    SupplierDocumentDates.reportingTime(it.supplierDocumentDate, it.invoiceDateUtc)
                } else {
                    it.invoiceDateUtc
                }
                evidenceAt in from until until
            }
        // The RECORDED basis asks the DAO for the range directly. The supplier-date basis must
        // load every return and test each one, because the date it chooses is only known per row.
        val purchaseReturns = if (supplierBasis == SupplierDateBasis.RECORDED) {
            db.purchaseReturns().between(from, until)
        } else {
            db.purchaseReturns().all().filter {
                val evidenceAt = SupplierDocumentDates.reportingTime(it.supplierCreditDate, it.returnedAtUtc)
                evidenceAt in from until until
            }
        }
        // This limit is checked on every period document before the ISSUED filter. The combined
        // check below covers the filtered lists.
        val fiscalDocuments = db.fiscalDocuments().periodDocuments(from, until)
        require(fiscalDocuments.size <= 10_000) { "اختر فترة أقصر لعرض جميع المستندات" }
        val periodFiscalDocuments = fiscalDocuments.filter { it.lifecycle == "ISSUED" }
        require(
            salesInPeriod.size <= 10_000 &&
                purchases.size <= 10_000 &&
                purchaseReturns.size <= 10_000 &&
                periodFiscalDocuments.size <= 10_000,
        ) { "الفترة كبيرة؛ اختر فترة أقصر لإخراج تقرير كامل" }
        // Review lines are appended by the steps below, so their order in the review sheet follows
        // the order in which those steps run.
        val review = mutableListOf<String>()
        if (purchases.any { it.supplierDocumentDate == null }) {
            review += "بعض مستندات المورد بلا تاريخ مستقل محفوظ؛ استُخدم تاريخ التسجيل للبيانات الناقصة عند اختيار تاريخ المستند. راجع الأصول لتحديد الفترة الصحيحة."
        } else if (purchaseReturns.any { it.supplierCreditDate == null }) {
            review += "بعض مستندات المورد بلا تاريخ مستقل محفوظ؛ استُخدم تاريخ التسجيل للبيانات الناقصة عند اختيار تاريخ المستند. راجع الأصول لتحديد الفترة الصحيحة."
        }

        // These three collections are filled only by reconcileFiscalDocument, and the later code
        // reads them once the reconcile loops have run.
        val fiscalRows = mutableListOf<List<ReportWorkbook.Cell>>()
        val reconciledDocumentIds = mutableSetOf<String>()
        val fiscalByKey = mutableMapOf<String, FiscalDocumentEntity>()
        // The function returns the original fiscal document, or null for NORMAL-mode invoices and
        // for missing links. Callers ignore the return value, so its effect comes through the
        // shared collections.
        suspend fun reconcileFiscalDocument(
            invoice: SalesInvoiceEntity,
            isCreditNote: Boolean,
        ): FiscalDocumentEntity? {
            // NORMAL-mode invoices add no key and no row; they are only counted later.
            if (invoice.fiscalMode == "NORMAL") return null
            // For example, a refund of invoice id 42 gives the key "REFUND-42", and its sale gives
            // "SALE-42".
            val key = (if (isCreditNote) "REFUND-" else "SALE-") + invoice.id
            // The key is recorded before the lookup, so a missing document is reported once here
            // and not again as unmatched below.
            reconciledDocumentIds += key
            // The return inside run exits the whole local function, not just the lambda.
            val fiscal = db.fiscalDocuments().byOperation(key) ?: run {
                review += "$key • مستند ضريبي مرتبط مفقود"
                return null
            }
            fiscalByKey[key] = fiscal
            // Totals are compared against the original fiscal document, not against any
            // correction.
            if (fiscal.taxMinor != invoice.taxTotalMinor ||
                fiscal.payableMinor != invoice.grandTotalMinor
            ) {
                review += "$key • فرق بين مبلغ البيع والمستند الضريبي"
            }
            val correction = db.fiscalCorrections().latest(fiscal.id)
            // A correction points to the replacement document; fall back to the original when it is missing.
            val current = correction?.let { db.fiscalDocuments().document(it.replacementDocumentId) } ?: fiscal
            val packet = db.fiscalTransmission().packet(current.id)
            val event = db.fiscalTransmission().lastEvent(current.id)
            // PHASE_ONE documents get a fixed state. Other modes use the last transmission event,
            // or UNSIGNED when none exists.
            val fiscalState = if (current.mode == "PHASE_ONE") {
                "PHASE_ONE"
            } else {
                event?.state ?: "UNSIGNED"
            }
            // Only PHASE_TWO documents that are not REPORTED or CLEARED raise a review line.
            if (current.mode == "PHASE_TWO" &&
                fiscalState !in setOf("REPORTED", "CLEARED")
            ) {
                review += "$key • حالة الهيئة: ${FiscalVatReport.label(fiscalState)}"
            }
            // Amounts and the issue date come from the original document. The final id, the packet
            // values and the state come from the current document.
            fiscalRows += listOf(
                ReportWorkbook.text(invoice.invoiceNumber),
                ReportWorkbook.text(if (isCreditNote) "إشعار دائن" else "فاتورة"),
                ReportWorkbook.text(fiscal.id),
                ReportWorkbook.text(current.id),
                ReportWorkbook.date(fiscal.issuedAtUtc),
                ReportWorkbook.money(fiscal.netMinor),
                ReportWorkbook.money(fiscal.taxMinor),
                ReportWorkbook.money(fiscal.roundingMinor),
                ReportWorkbook.money(fiscal.payableMinor),
                ReportWorkbook.text(packet?.uuid ?: ""),
                ReportWorkbook.text(packet?.invoiceHash ?: ""),
                ReportWorkbook.text(FiscalVatReport.label(fiscalState)),
            )
            return fiscal
        }
        sales.forEach { invoice ->
            reconcileFiscalDocument(invoice, false)
        }
        salesReturns.forEach { invoice ->
            reconcileFiscalDocument(invoice, true)
        }
        // Issued documents whose operation key was never reconciled are flagged. This includes a
        // document keyed to a NORMAL-mode invoice, because that invoice adds no key.
        periodFiscalDocuments.filterNot { it.operationKey in reconciledDocumentIds }
            .forEach {
                val row = "${it.id} • مستند ضريبي بلا حركة مالية مطابقة داخل الفترة؛ راجع التوقيت والربط"
                review += row
            }
        // An invoice that is both a period sale and a period refund is counted twice, once from
        // each list.
        val nonTaxableCount = (sales + salesReturns).count { it.fiscalMode == "NORMAL" }
        if (nonTaxableCount > 0) review += "توجد $nonTaxableCount حركة في المسار العادي؛ هذا التقرير لا يثبت إصدار فاتورة ضريبية لها."
        // Only purchases with tax above zero are checked for a supplier invoice number and tax
        // number.
        purchases.forEach { invoice ->
            if (invoice.taxTotalMinor > 0) {
                if (invoice.supplierInvoiceNumber.isNullOrBlank() || invoice.supplierTaxNumber.isBlank()) {
                    review += "${invoice.invoiceNumber} • مرجع فاتورة المورد أو رقمه الضريبي ناقص؛ راجع مستند الأصل قبل خصم الضريبة"
                }
            }
        }

        val salePayments = PurchaseReturnMath.sum(sales.map { it.grandTotalMinor })
        val refundGross = PurchaseReturnMath.sum(salesReturns.map { it.grandTotalMinor })
        val saleTax = PurchaseReturnMath.sum(sales.map { it.taxTotalMinor })
        val refundTax = PurchaseReturnMath.sum(salesReturns.map { it.taxTotalMinor })
        // Rounding comes from the reconciled fiscal documents, so NORMAL or unmatched invoices add
        // zero. This needs fiscalByKey to be filled already.
        val saleRounding = PurchaseReturnMath.sum(sales.map { fiscalByKey["SALE-${it.id}"]?.roundingMinor ?: 0L })
        val refundRounding = PurchaseReturnMath.sum(salesReturns.map { fiscalByKey["REFUND-${it.id}"]?.roundingMinor ?: 0L })
        // This is sale rounding minus refund rounding.
        val netSaleRounding = saleRounding - refundRounding
        val purchaseGross = PurchaseReturnMath.sum(purchases.map { it.grandTotalMinor })
        val purchaseReturnGross = PurchaseReturnMath.sum(purchaseReturns.map { it.totalMinor })
        val purchaseTax = PurchaseReturnMath.sum(purchases.map { it.taxTotalMinor })
        val purchaseReturnTax = PurchaseReturnMath.sum(purchaseReturns.map { it.taxMinor })

        // All values are in minor units. For example, sales of 11500 with tax 1500 and rounding 3
        // give a pre-tax line of 11500 − 1500 − 3 = 9997. The net pre-tax line is the sales
        // pre-tax amount minus the refund pre-tax amount, each net of its own tax and rounding.
        // The last line is net sales tax minus net purchase tax.
        val pairs = listOf(
            "المبيعات قبل الضريبة والتقريب" to salePayments - saleTax - saleRounding,
            "ضريبة المبيعات" to saleTax,
            "المبيعات شاملة الضريبة" to salePayments,
            "مرتجعات المبيعات شاملة الضريبة" to refundGross,
            "ضريبة مرتجعات المبيعات" to refundTax,
            "صافي المبيعات قبل الضريبة والتقريب" to salePayments - refundGross - saleTax + refundTax - netSaleRounding,
            "صافي ضريبة المبيعات" to saleTax - refundTax,
            "صافي تقريب المبيعات" to netSaleRounding,
            "صافي المبيعات شامل الضريبة" to salePayments - refundGross,
            "المشتريات قبل الضريبة" to purchaseGross - purchaseTax,
            "ضريبة المشتريات المسجلة" to purchaseTax,
            "المشتريات شاملة الضريبة" to purchaseGross,
            "مرتجعات المشتريات قبل الضريبة" to purchaseReturnGross - purchaseReturnTax,
            "ضريبة مرتجعات المشتريات" to purchaseReturnTax,
            "صافي المشتريات قبل الضريبة" to purchaseGross - purchaseReturnGross - purchaseTax + purchaseReturnTax,
            "صافي ضريبة المشتريات المسجلة" to purchaseTax - purchaseReturnTax,
            "فرق الضريبة المسجلة قبل مراجعة أهلية الخصم والتعديلات" to (saleTax - refundTax) - purchaseTax + purchaseReturnTax,
        )
        val profile = db.settingsDao().getCompanyProfile()
        // One timestamp is used for both the summary sheet and the pack, so the two always agree.
        val extractedAt = System.currentTimeMillis()
        val supplierBasisNote = if (supplierBasis == SupplierDateBasis.RECORDED) {
            "تاريخ التسجيل في النظام"
        } else {
            "تاريخ مستند المورد؛ الناقص يعود لتاريخ التسجيل مع تنبيه"
        }
        val safety = listOf(
            "تقرير مطابقة المبيعات والمشتريات المسجلة محليًا؛ ليس إقرارًا مقدمًا أو اعتمادًا من الهيئة.",
            "الفترة بتوقيت الرياض من بداية يوم البداية إلى بداية اليوم التالي للنهاية. مرتجعات المبيعات بتاريخ تسجيلها، ولا يعاد احتساب الأصل أو التحصيل الآجل كبيع جديد.",
            "أساس فترة المشتريات وإشعارات المورد: $supplierBasisNote. تاريخ المستند لا يثبت التوريد أو أهلية الخصم؛ راجع الأصول.",
            "لا يثبت التقرير أهلية خصم جميع المدخلات. الاستيراد والاحتساب العكسي والتوريدات المعفاة والصفرية والأصول والمصروفات غير المسجلة والتعديلات الخارجية والأرصدة المرحلة وسداد الإقرارات تحتاج مراجعة المحاسب؛ لم تفترض قيمتها صفرًا.",
            "المبيعات والأرصدة الحالية وسندات القبض منفصلة؛ تحصيل فاتورة آجلة أو استرداد مشتريات لا يعيد احتساب الضريبة. التصحيح التقني للمستند يظهر مرة واحدة مع مرجعه النهائي.",
        )
        // The title lines each fill a single cell. A header row, one label-and-amount row per
        // pair, and four count rows follow them.
        val summarySheet = ReportWorkbook.Sheet(
            "ملخص المطابقة",
            listOf(
                "ACME • مطابقة المبيعات والمشتريات والضريبة",
                profile?.companyName.orEmpty(),
                "الرقم الضريبي: ${profile?.taxNumber.orEmpty()}",
                "الفترة: ${formatUtc(from)} — ${formatUtc(until - 1)}",
                "وقت استخراج التقرير: ${formatUtc(extractedAt)}",
            ).map { listOf(ReportWorkbook.text(it)) } +
                listOf(listOf(ReportWorkbook.text("البيان"), ReportWorkbook.text("المبلغ (SAR)"))) +
                pairs.map { listOf(ReportWorkbook.text(it.first), ReportWorkbook.money(it.second)) } +
                listOf(
                    listOf(ReportWorkbook.text("عدد فواتير المبيعات"), ReportWorkbook.text(sales.size.toString())),
                    listOf(ReportWorkbook.text("عدد مرتجعات المبيعات"), ReportWorkbook.text(salesReturns.size.toString())),
                    listOf(ReportWorkbook.text("عدد فواتير المشتريات"), ReportWorkbook.text(purchases.size.toString())),
                    listOf(ReportWorkbook.text("عدد مرتجعات المشتريات"), ReportWorkbook.text(purchaseReturns.size.toString())),
                ),
        )
        // The same layout serves sales and refunds. The flag picks the key prefix and the date
        // column: the refund time or the invoice date.
        fun saleRows(list: List<SalesInvoiceEntity>, isRefund: Boolean): List<List<ReportWorkbook.Cell>> {
            val header = listOf(
                "رقم الفاتورة", "المعرف", "التاريخ", "العميل", "الموظف",
                "قبل الضريبة والتقريب", "الضريبة", "التقريب", "الإجمالي", "المسار",
            ).map(ReportWorkbook::text)
            val body = list.map { invoice ->
                val finalDocument = fiscalByKey[if (isRefund) "REFUND-${invoice.id}" else "SALE-${invoice.id}"]
                val rounding = finalDocument?.roundingMinor ?: 0L
                // Any refund row here passed the range filter, so the non-null requirement holds.
                val documentDate = if (isRefund) requireNotNull(invoice.refundedAtUtc) else invoice.invoiceDateUtc
                listOf(
                    ReportWorkbook.text(invoice.invoiceNumber), ReportWorkbook.text(invoice.id), ReportWorkbook.date(documentDate),
                    ReportWorkbook.text(invoice.customerName ?: ""), ReportWorkbook.text(invoice.createdByUserId),
                    ReportWorkbook.money(invoice.grandTotalMinor - invoice.taxTotalMinor - rounding), ReportWorkbook.money(invoice.taxTotalMinor),
                    ReportWorkbook.money(rounding), ReportWorkbook.money(invoice.grandTotalMinor),
                    ReportWorkbook.text(invoice.fiscalMode),
                )
            }
            return listOf(header) + body
        }
        val salesSheet = ReportWorkbook.Sheet("فواتير المبيعات", saleRows(sales, false))
        val refundSheet = ReportWorkbook.Sheet("مرتجعات المبيعات", saleRows(salesReturns, true))
        // The supplier document date is shown as stored text, with a placeholder when none is
        // stored. The recorded date is a real date cell.
        val purchaseRows = listOf(listOf(
            "الرقم الداخلي", "فاتورة المورد", "المورد", "رقمه الضريبي", "تاريخ التسجيل", "تاريخ فاتورة المورد", "قبل الضريبة", "الضريبة", "الإجمالي", "المدفوع", "الآجل",
        ).map(ReportWorkbook::text)) + purchases.map { purchase ->
            listOf(
                ReportWorkbook.text(purchase.invoiceNumber), ReportWorkbook.text(purchase.supplierInvoiceNumber.orEmpty()),
                ReportWorkbook.text(purchase.supplierName), ReportWorkbook.text(purchase.supplierTaxNumber),
                ReportWorkbook.date(purchase.invoiceDateUtc), ReportWorkbook.text(purchase.supplierDocumentDate ?: "غير مسجل"),
                ReportWorkbook.money(purchase.grandTotalMinor - purchase.taxTotalMinor),
                ReportWorkbook.money(purchase.taxTotalMinor),
                ReportWorkbook.money(purchase.grandTotalMinor), ReportWorkbook.money(purchase.paidTotalMinor),
                ReportWorkbook.money(purchase.dueTotalMinor),
            )
        }
        val purchaseSheet = ReportWorkbook.Sheet("فواتير المشتريات", purchaseRows)
        val purchaseReturnRows = listOf(listOf(
            "رقم المرتجع", "الفاتورة الأصلية", "فاتورة المورد", "المورد", "رقمه الضريبي", "إشعاره الدائن", "تاريخ التسجيل", "تاريخ إشعار المورد", "قبل الضريبة", "الضريبة", "الإجمالي", "المسترد",
        ).map(ReportWorkbook::text)) + purchaseReturns.map { entry ->
            val original = purchasesById[entry.invoiceId]
            listOf(
                ReportWorkbook.text(entry.number),
                ReportWorkbook.text(original?.invoiceNumber.orEmpty()),
                ReportWorkbook.text(original?.supplierInvoiceNumber.orEmpty()),
                ReportWorkbook.text(original?.supplierName.orEmpty()),
                ReportWorkbook.text(original?.supplierTaxNumber.orEmpty()),
                ReportWorkbook.text(entry.supplierCreditNumber), ReportWorkbook.date(entry.returnedAtUtc),
                ReportWorkbook.text(entry.supplierCreditDate ?: "غير مسجل"), ReportWorkbook.money(entry.totalMinor - entry.taxMinor),
                ReportWorkbook.money(entry.taxMinor), ReportWorkbook.money(entry.totalMinor), ReportWorkbook.money(entry.refundedMinor),
            )
        }
        val purchaseReturnSheet = ReportWorkbook.Sheet("مرتجعات المشتريات", purchaseReturnRows)
        val fiscalHeader = listOf(
            "الفاتورة", "النوع", "معرف الأصل", "المعرف النهائي", "تاريخ الأصل", "قبل الضريبة",
            "الضريبة", "التقريب", "الإجمالي", "UUID", "البصمة", "الحالة",
        ).map(ReportWorkbook::text)
        val fiscalSheet = ReportWorkbook.Sheet(
            "مطابقة المستندات الضريبية",
            listOf(fiscalHeader) + fiscalRows,
        )
        // The fixed notes come before the review lines gathered during reconciliation.
        val reviewSheet = ReportWorkbook.Sheet(
            "ملاحظات المراجعة",
            listOf(listOf(ReportWorkbook.text("البيان"))) + (safety + review).map { listOf(ReportWorkbook.text(it)) },
        )
        // The summary sheet must stay first, because the export below drops the first sheet.
        val sheets = listOf(summarySheet, salesSheet, refundSheet, purchaseSheet, purchaseReturnSheet, fiscalSheet, reviewSheet)

        val displayPairs = pairs.map { "${it.first}: ${Money(it.second).format()}" }
        val summary = "المبيعات: ${sales.size} • مرتجعاتها: ${salesReturns.size} • المشتريات: ${purchases.size} • مرتجعاتها: ${purchaseReturns.size}"
        // The summary sheet is skipped because its content is already added to the text lines
        // through the header lines and displayPairs. Every other sheet becomes its name followed
        // by one bullet-joined line per row.
        val exportRows = sheets.drop(1).flatMap { sheet ->
            listOf(sheet.name) + sheet.rows.map { row ->
                row.joinToString(" • ") { cell ->
                    // Date cells hold a spreadsheet serial counted in days from 1899-12-30.
                    if (cell.style == 3 && cell.number != null) {
                        // The toLong call drops any fractional part of the serial, so only the day
                        // survives.
                        LocalDate.of(1899, 12, 30).plusDays(BigDecimal(cell.number).toLong()).toString()
                    } else cell.text ?: cell.number ?: ""
                }
            }
        }
        // The text lines repeat the summary sheet's header, then add the labelled amounts, the
        // counts line, the fixed notes, the review lines and the flattened sheets, in that order.
        return@withTransaction TaxAuditPack(
            from, until, extractedAt,
            pairs, review, sheets,
            listOf(
                "ACME • مطابقة المبيعات والمشتريات والضريبة",
                profile?.companyName.orEmpty(), "الرقم الضريبي: ${profile?.taxNumber.orEmpty()}",
                "الفترة: ${formatUtc(from)} — ${formatUtc(until - 1)}",
                "وقت استخراج التقرير: ${formatUtc(extractedAt)}",
            ) + displayPairs + summary + safety + review + exportRows,
        )
    }

    /**
     * Despite its name, the function renders the instant in the Asia/Riyadh zone, as yyyy-MM-dd
     * HH:mm.
     */
    private fun formatUtc(ms: Long): String = Instant.ofEpochMilli(ms)
        .atZone(ZoneId.of("Asia/Riyadh")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}
