/*
 * Turns saved sales invoices that came from menu or internal orders into dated sale and refund
 * rows, then lays those rows out as workbook sheets. build filters invoices by status and period
 * and matches each one to its Source by sourceOrderId. It then emits up to two rows per invoice
 * through row. total and tax add up the signed row amounts for the summary that workbook writes
 * beside a detail sheet, and the users list supplies the cashier names shown.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.UserEntity

/**
 * Report of sale and refund movements on invoices whose saved origin is the customer menu or internal ordering.
 * Refund movements carry negated amounts.
 */
object MenuSourceReport {

    /**
     * The sources map is keyed by order id, and build ignores an entry whose own orderId differs
     * from its key or whose kind is neither MENU nor INTERNAL.
     */
    data class Source(
        val orderId: String,
        /** `MENU` or `INTERNAL`. */
        val kind: String,
        /** Identifier of the ordering device. */
        val deviceId: String,
        /** Registered name of the ordering device; blank when not registered. */
        val registeredName: String,
        /** Menu tracking number; zero or less when there is none. */
        val receiptNumber: Long
    )

    data class Row(
        val invoiceId: String,
        val invoiceNumber: String,
        /** Invoice date, or the refund date for the refund movement. */
        val atUtc: Long,
        val refund: Boolean,
        val source: Source,
        val cashierId: String,
        val cashierName: String,
        val totalMinor: Long,
        val taxMinor: Long
    )

    /**
     * unclassified counts only invoices that passed the order id, status and period checks but had
     * no acceptable Source; invoices skipped earlier are not counted.
     */
    data class Result(val rows: List<Row>, val unclassified: Int)

    /**
     * Collects the completed or refunded invoices with a source order whose sale or refund falls in [from, until).
     * Invoices whose source is missing, mismatched or of another kind are only counted as unclassified.
     */
    fun build(
        invoices: List<SalesInvoiceEntity>,
        sources: Map<String, Source>,
        users: List<UserEntity>,
        from: Long,
        until: Long
    ): Result {
        /**
         * An empty or reversed period throws IllegalArgumentException before any invoice is read.
         */
        require(from < until)
        /**
         * If user ids repeat, associate keeps the last display name.
         */
        val names = users.associate { it.id to it.displayName }
        val out = ArrayList<Row>()
        var unclassified = 0
        /**
         * distinctBy keeps the first invoice for each id, so a repeated invoice yields its rows
         * only once.
         */
        invoices.distinctBy { it.id }.forEach { invoice ->
            val orderId = invoice.sourceOrderId ?: return@forEach
            if (invoice.status !in setOf("COMPLETED", "REFUNDED")) return@forEach
            // The period is half-open: with from = 100 and until = 200, a date of 200 is excluded.
            val booked = invoice.invoiceDateUtc in from until until
            val refunded = invoice.refundedAtUtc
            // A refund movement needs REFUNDED status plus a refund time inside the period, and a
            // REFUNDED invoice whose sale date is in the period still yields its sale row.
            val refund = invoice.status == "REFUNDED" &&
                refunded != null && refunded in from until until
            // For a sale at 150 refunded at 250: period [100,200) gives only the sale row,
            // [200,300) gives only the refund row, and [100,300) gives both rows, which net to
            // zero.
            if (!booked && !refund) return@forEach
            val source = sources[orderId]?.takeIf {
                it.orderId == orderId &&
                    it.kind in setOf("MENU", "INTERNAL")
            }
            if (source == null) {
                unclassified += 1
                return@forEach
            }
            if (booked) out += row(invoice, source, names, false)
            if (refund) out += row(invoice, source, names, true)
        }
        /**
         * Rows are ordered newest first, then by invoice id, then sale before refund because false
         * sorts before true.
         */
        return Result(
            out.sortedWith(compareByDescending(Row::atUtc).thenBy(Row::invoiceId).thenBy(Row::refund)),
            unclassified
        )
    }

    private fun row(
        invoice: SalesInvoiceEntity,
        source: Source,
        names: Map<String, String>,
        refund: Boolean
    ): Row = Row(
        invoiceId = invoice.id,
        invoiceNumber = invoice.invoiceNumber,
        atUtc = if (refund) requireNotNull(invoice.refundedAtUtc) else invoice.invoiceDateUtc,
        refund = refund,
        source = source,
        cashierId = invoice.createdByUserId,
        cashierName = names[invoice.createdByUserId].orEmpty().ifBlank { invoice.createdByUserId },
        totalMinor = if (refund) Math.negateExact(invoice.grandTotalMinor) else invoice.grandTotalMinor,
        taxMinor = if (refund) Math.negateExact(invoice.taxTotalMinor) else invoice.taxTotalMinor
    )

    /**
     * Sums signed amounts so refunds subtract; an empty list gives 0, and addExact throws on
     * overflow instead of wrapping.
     */
    fun total(rows: List<Row>) = rows.fold(0L) { acc, row -> Math.addExact(acc, row.totalMinor) }
    fun tax(rows: List<Row>) = rows.fold(0L) { acc, row -> Math.addExact(acc, row.taxMinor) }

    /**
     * Builds two sheets: a summary with movement counts and net totals from total and tax, then
     * one line per row in the given order. from, to and filter are only printed and do not narrow
     * the rows; a receipt number of zero or less prints as a dash.
     */
    fun workbook(rows: List<Row>, from: String, to: String, filter: String): List<ReportWorkbook.Sheet> = listOf(
        ReportWorkbook.Sheet(
            "ملخص طلبات المنيو",
            listOf(
                listOf(ReportWorkbook.text("البيان"), ReportWorkbook.text("القيمة")),
                listOf(ReportWorkbook.text("الفترة"), ReportWorkbook.text("$from — $to")),
                listOf(ReportWorkbook.text("البحث"), ReportWorkbook.text(filter)),
                listOf(ReportWorkbook.text("الطلبات المعتمدة الصادرة في الفترة"), ReportWorkbook.text(rows.count { !it.refund }.toString())),
                listOf(ReportWorkbook.text("المرتجعات في الفترة"), ReportWorkbook.text(rows.count { it.refund }.toString())),
                listOf(ReportWorkbook.text("صافي المبلغ (\u20c1)"), ReportWorkbook.money(total(rows))),
                listOf(ReportWorkbook.text("صافي الضريبة (\u20c1)"), ReportWorkbook.money(tax(rows))),
                listOf(
                    ReportWorkbook.text("المصدر"),
                    ReportWorkbook.text(
                        "فواتير البيع المحفوظة؛ تاريخ المرتجع مستقل، واسم جهاز الطلب من وقت استلامه"
                    )
                )
            )
        ),
        ReportWorkbook.Sheet(
            "الطلبات المعتمدة",
            listOf(
                listOf(
                    ReportWorkbook.text("رقم الفاتورة"),
                    ReportWorkbook.text("رقم متابعة المنيو"),
                    ReportWorkbook.text("التاريخ"),
                    ReportWorkbook.text("الحركة"),
                    ReportWorkbook.text("المصدر"),
                    ReportWorkbook.text("اسم الموظف / جهاز الطلب"),
                    ReportWorkbook.text("الكاشير المعتمد"),
                    ReportWorkbook.text("الإجمالي (\u20c1)"),
                    ReportWorkbook.text("الضريبة (\u20c1)")
                )
            ) + rows.map { row ->
                listOf(
                    ReportWorkbook.text(row.invoiceNumber),
                    ReportWorkbook.text(row.source.receiptNumber.takeIf { it > 0 }?.toString() ?: "—"),
                    ReportWorkbook.date(row.atUtc),
                    ReportWorkbook.text(if (row.refund) "مرتجع" else "بيع معتمد"),
                    ReportWorkbook.text(if (row.source.kind == "INTERNAL") "جهاز الموظف" else "منيو العملاء"),
                    ReportWorkbook.text(row.source.registeredName.ifBlank { "غير مسجل" }),
                    ReportWorkbook.text(row.cashierName),
                    ReportWorkbook.money(row.totalMinor),
                    ReportWorkbook.money(row.taxMinor)
                )
            }
        )
    )
}
