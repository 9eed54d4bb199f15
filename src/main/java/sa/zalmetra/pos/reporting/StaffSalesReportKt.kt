/*
 * Lays out staff sales rows as a report sheet: a header row of labels, then one row per user with
 * money cells.
 */
@file:JvmName("StaffSalesReportKt")

package sa.zalmetra.pos.reporting

/**
 * Users missing from names show their raw id; a null cost or profit becomes a text placeholder
 * instead of a money cell.
 */
fun staffSalesSheet(rows: List<StaffSalesRow>, names: Map<String, String>) = ReportWorkbook.Sheet(
    "أداء الموظفين",
    listOf(listOf("الموظف", "عدد الفواتير", "إجمالي المبيعات", "المرتجعات", "صافي المبيعات", "الضريبة الصافية", "التكلفة المحفوظة الصافية", "الربح الإجمالي قبل المصروفات")
        .map(ReportWorkbook::text)) + rows.map { row ->
        listOf(
            ReportWorkbook.text(names[row.userId] ?: row.userId),
            ReportWorkbook.Cell(value = row.invoices.toString()),
            ReportWorkbook.money(row.grossMinor), ReportWorkbook.money(row.refundedMinor), ReportWorkbook.money(row.netMinor),
            ReportWorkbook.money(row.taxMinor),
            row.costMinor?.let(ReportWorkbook::money) ?: ReportWorkbook.text("غير متاح"),
            row.profitMinor?.let(ReportWorkbook::money) ?: ReportWorkbook.text("غير متاح"),
        )
    })
