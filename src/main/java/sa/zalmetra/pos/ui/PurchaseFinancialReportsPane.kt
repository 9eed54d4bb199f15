/*
 * Loads a date-ranged financial overview through the caller's `load` and shows it either as a full
 * financial review or as a filtered purchases-and-returns report, depending on `financial`. Every
 * recomposition rebuilds the `lines` text and the `metricRows` figures from the current overview,
 * filters and search. The on-screen card, the PDF text and the spreadsheet from `sheets()` all
 * read those same lists, so their order and totals agree. Exporting takes two steps: a button
 * snapshots the text and sheets into `exportSnapshot` and opens the system create-document picker,
 * and the picker's result calls `export`. `export` re-checks access and writes the file off the
 * main thread, while `busy` keeps the buttons disabled until a load or write finishes.
 */
package sa.zalmetra.pos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.PurchaseReturnMath
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.reporting.FinancialOverview
import sa.zalmetra.pos.reporting.ReportWorkbook
import sa.zalmetra.shared.tr

/**
 * `load` receives an inclusive start and an exclusive end in epoch milliseconds, plus the
 * `financial` flag. `checkAccess` gets the same flag before every file write, and any exception it
 * throws stops the export and is shown as the message.
 */
@Composable
fun PurchaseFinancialReportsPane(
    state: ManagementUiState,
    financial: Boolean,
    load: suspend (Long, Long, Boolean) -> FinancialOverview,
    checkAccess: suspend (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One fixed zone sets both the default dates and the day boundaries sent to `load`, so the
    // range does not shift with the device's zone.
    val zone = remember { ZoneId.of("Asia/Riyadh") }
    // The range defaults to the first of the current month through today. It is kept as ISO text
    // so the fields bind to it directly, and it is only parsed when `refresh` runs.
    var from by remember { mutableStateOf(LocalDate.now(zone).withDayOfMonth(1).toString()) }
    var to by remember { mutableStateOf(LocalDate.now(zone).toString()) }
    // Null means no report is loaded. In that case the summary is hidden and both export buttons
    // are disabled.
    var overview by remember { mutableStateOf<FinancialOverview?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // These are a supplier id and an employee id, where null means all. They narrow `purchases`
    // and `returns`, but the financial metrics ignore them.
    var invoiceSupplier by remember { mutableStateOf<String?>(null) }
    var returnEmployee by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableStateOf("purchases") }
    var query by remember { mutableStateOf("") }
    // This holds the text and sheets as they were when an export button was pressed, so the file
    // matches that moment even if filters change while the picker is open.
    var exportSnapshot by remember { mutableStateOf<Pair<List<String>, List<ReportWorkbook.Sheet>>?>(null) }
    // Returns at once while busy. A parse error or a reversed range becomes `error`.
    fun refresh() {
        if (busy) return
        busy = true; error = ""
        scope.launch {
            try {
                val start = LocalDate.parse(from); val end = LocalDate.parse(to)
                // Equal dates pass this check. An end before the start throws
                // IllegalArgumentException, whose message the catch below shows.
                require(!end.isBefore(start)) { "راجع الفترة المحددة" }
                // Adding one day to the end makes the bound exclusive, so all of the last day is
                // covered. For example, the same date in both fields asks for that one whole day.
                overview = withContext(Dispatchers.IO) { load(start.atStartOfDay(zone).toInstant().toEpochMilli(), end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), financial) }
            } catch (e: Exception) {
                // Clearing `overview` keeps old figures from showing next to the error.
                error = e.message ?: tr("تعذر قراءة التقرير"); overview = null
            } finally {
                busy = false
            }
        }
    }
    // Runs on first composition and whenever `financial` flips: it clears both filters, then
    // reloads. If a load is already running, `refresh` skips the reload.
    LaunchedEffect(financial) { invoiceSupplier = null; returnEmployee = null; refresh() }
    // The picker calls this with a null uri when the user cancels, and then nothing is written.
    // The snapshot is dropped in every case, so each export needs a fresh button press.
    fun export(uri: Uri?, pdf: Boolean) {
        val data = exportSnapshot
        exportSnapshot = null
        if (uri != null && data != null) {
            busy = true
            scope.launch {
                try {
                    // Access is checked before the stream opens, so a refusal writes nothing into the
                    // chosen document. A PDF gets the text lines, a spreadsheet the sheets.
                    withContext(Dispatchers.IO) { exportPurchaseFinancialReports(checkAccess, financial, context, uri, pdf, data) }
                    message = tr("تم حفظ التقرير")
                } catch (e: Exception) {
                    message = e.message ?: tr("تعذر حفظ التقرير")
                } finally {
                    busy = false
                }
            }
        }
    }
    // The MIME type passed here sets the kind of document the picker creates. The text given to
    // `launch` later is only the suggested file name.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri -> export(uri, true) }
    val xlsxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri -> export(uri, false) }

    // A local copy lets the null check below smart-cast for the rest of this composition.
    val info = overview
    // The map is keyed from `allPurchases` rather than `purchases`, so a return whose invoice
    // falls outside the period still shows that invoice's number and supplier.
    val invoicesById = info?.allPurchases?.associateBy { it.id }.orEmpty()
    // All three conditions must hold. A blank query matches every row, and otherwise it matches
    // case-insensitively against the invoice number, the supplier's invoice number or the supplier
    // name.
    val purchases = info?.purchases.orEmpty().filter { (invoiceSupplier == null || it.supplierId == invoiceSupplier) && (returnEmployee == null || it.createdByUserId == returnEmployee) && (query.isBlank() || listOf(it.invoiceNumber, it.supplierInvoiceNumber.orEmpty(), it.supplierName).any { s -> s.contains(query, true) }) }
    // Returns use the same supplier filter, but their employee is `userId`. The query also matches
    // the original invoice's number and supplier name through `invoicesById`.
    val returns = info?.purchaseReturns.orEmpty().filter { (invoiceSupplier == null || it.supplierId == invoiceSupplier) && (returnEmployee == null || it.userId == returnEmployee) && (query.isBlank() || listOf(it.number, it.supplierCreditNumber, invoicesById[it.invoiceId]?.invoiceNumber.orEmpty(), invoicesById[it.invoiceId]?.supplierName.orEmpty()).any { value -> value.contains(query, true) }) }
    // When an overview is loaded, `lines[0]` is the title, `[1]` the period, `[2]` the capture
    // time, and the last entry the closing note. The card and `sheets()` read these positions.
    val lines = mutableListOf<String>(); val metricRows = mutableListOf<Pair<String, Long>>()
    // Adds each figure to both lists, so the card, the PDF text and the summary sheet list the
    // same metrics in the same order.
    fun metric(label: String, value: Long) { metricRows += label to value; lines += "$label: ${Money(value).format()}" }
    lines += if (financial) tr("المراجعة المالية وحركة الأرصدة") else tr("تقرير المشتريات والمرتجعات")
    if (info != null) {
        // `until` is exclusive, so `until - 1` falls on the last included day. Only the text
        // before the first space is kept.
        lines += tr("الفترة: {0} إلى {1}", purchaseDate(info.from).substringBefore(' '), purchaseDate(info.until - 1).substringBefore(' '))
        lines += tr("وقت أخذ الأرصدة الحالية: {0}", purchaseDate(info.capturedAt))
        // If the chosen id is not in `state`, the lookup yields null and the label falls back to
        // "all".
        if (!financial) lines += tr("المورد: {0} • الموظف: {1}", invoiceSupplier?.let { id -> state.suppliers.firstOrNull { s -> s.id == id }?.name } ?: tr("الكل"), returnEmployee?.let { id -> state.users.firstOrNull { u -> u.id == id }?.displayName } ?: tr("الكل"))
        // The financial review always covers every purchase and return; the purchases report follows the filters.
        val invoices = if (financial) info.purchases else purchases
        val credits = if (financial) info.purchaseReturns else returns
        if (financial) {
            metric(tr("إجمالي المبيعات"), info.salesMinor)
            metric(tr("مرتجعات المبيعات"), info.salesReturnsMinor)
            // Net sales is gross sales minus sales returns, for example 10000 − 1500 = 8500 minor
            // units.
            metric(tr("صافي المبيعات"), info.salesMinor - info.salesReturnsMinor)
        }
        // Both totals are summed again inside the net line below, so the net always equals the two
        // rows above it.
        metric(tr("إجمالي المشتريات"), PurchaseReturnMath.sum(invoices.map { it.grandTotalMinor }))
        metric(tr("مرتجعات المشتريات"), PurchaseReturnMath.sum(credits.map { it.totalMinor }))
        metric(
            tr("صافي المشتريات"),
            PurchaseReturnMath.sum(invoices.map { it.grandTotalMinor }) -
                PurchaseReturnMath.sum(credits.map { it.totalMinor })
        )
        // Net purchase tax is the invoices' tax minus the returns' tax, for example 3000 − 450 =
        // 2550.
        metric(tr("صافي ضريبة المشتريات للفترة"), PurchaseReturnMath.sum(invoices.map { it.taxTotalMinor }) - PurchaseReturnMath.sum(credits.map { it.taxMinor }))
        metric(tr("مبالغ مرتجعات المشتريات المستردة"), PurchaseReturnMath.sum(credits.map { it.refundedMinor }))
        metric(tr("فروق تكلفة مرتجعات المشتريات"), PurchaseReturnMath.sum(credits.map { it.costVarianceMinor }))
        if (financial) {
            metric(tr("سندات القبض"), info.receiptsMinor)
            metric(tr("سندات الدفع"), info.paymentsMinor)
            metric(tr("سندات المصروفات"), info.expensesMinor)
            metric(tr("التحويلات بين الحسابات"), info.transfersMinor)
            metric(tr("الأرصدة المالية الحالية"), info.cashMinor)
            metric(tr("المخزون الحالي بالتكلفة"), info.stockCostMinor)
            metric(tr("صافي مستحقات العملاء"), info.customerDueMinor)
            metric(tr("صافي مستحقات الموردين"), info.supplierDueMinor)
            metric(tr("صافي الأصول التشغيلي قبل تسوية الضريبة"), info.netAssetsBeforeVatMinor)
            // Output tax minus input tax, taken from the `allOutputTaxMinor` and
            // `allInputTaxMinor` fields rather than the period purchases above. A positive value
            // means output exceeds input.
            metric(tr("رصيد الضريبة التقديري قبل سداد الإقرارات"), info.allOutputTaxMinor - info.allInputTaxMinor)
            lines += tr("الأرصدة الحالية لحظة قراءة التقرير؛ حركة الحسابات تخص الفترة. لا تُجمع المبيعات والسندات مع الرصيد، والتحويل لا يعد إيرادًا. صافي الأصول ليس رأس المال المسجل أو الربح.")
            // Each account line carries opening, incoming, outgoing, closing and current balances,
            // and goes only into the exported text.
            for (row in info.accounts) lines += "${row.name} • ${tr("أول الفترة")}: ${Money(row.opening).format()} • ${tr("وارد")}: ${Money(row.incoming).format()} • ${tr("صادر")}: ${Money(row.outgoing).format()} • ${tr("آخر الفترة")}: ${Money(row.closing).format()} • ${tr("الحالي")}: ${Money(row.current).format()}"
        } else {
            // The non-financial text lists each invoice, then each return, in the filtered order.
            for (invoice in invoices) lines += "${invoice.invoiceNumber} • ${invoice.supplierName} • ${purchaseDate(invoice.invoiceDateUtc)} • ${Money(invoice.grandTotalMinor).format()}"
            for (credit in credits) lines += "${credit.number} • ${invoicesById[credit.invoiceId]?.invoiceNumber.orEmpty()} • ${purchaseDate(credit.returnedAtUtc)} • ${Money(credit.totalMinor).format()}"
        }
        // This note is always the last line, so `lines.last()` finds it both on screen and in the
        // summary sheet.
        lines += tr("المرتجع يحتسب بتاريخ تسجيله، ولو كانت فاتورته في فترة أقدم. هذا تقرير تشغيلي محلي، وليس ميزان مراجعة مزدوج القيد أو إقرارًا ضريبيًا.")
    }
    // Throws when there is no overview. The export buttons catch this and show the message before
    // any picker opens.
    fun sheets(): List<ReportWorkbook.Sheet> {
        val report = requireNotNull(info)
        fun t(value: String) = ReportWorkbook.text(value)
        fun m(value: Long) = ReportWorkbook.money(value)
        val summary = ReportWorkbook.Sheet(
            "الملخص",
            listOf(listOf(t(lines.first())), listOf(t(tr("الفترة")), t(purchaseDate(report.from)), t(purchaseDate(report.until - 1)))) +
                metricRows.map { (label, value) -> listOf(t(label), m(value)) } +
                listOf(listOf(t(lines.last())))
        )
        // Uses the same financial-or-filtered choice as the text section, so the rows add up to
        // the metrics.
        val invoices = if (financial) report.purchases else purchases
        val credits = if (financial) report.purchaseReturns else returns
        val purchaseSheet = ReportWorkbook.Sheet(
            "المشتريات",
            listOf(listOf(t("الرقم"), t("المورد"), t("التاريخ"), t("الصافي"), t("الضريبة"), t("الإجمالي"))) +
                invoices.map { listOf(t(it.invoiceNumber), t(it.supplierName), ReportWorkbook.date(it.invoiceDateUtc), m(it.grandTotalMinor - it.taxTotalMinor), m(it.taxTotalMinor), m(it.grandTotalMinor)) }
        )
        val returnSheet = ReportWorkbook.Sheet(
            "مرتجعات المشتريات",
            listOf(listOf(t("الرقم"), t("الفاتورة الأصلية"), t("إشعار المورد"), t("التاريخ"), t("الصافي"), t("الضريبة"), t("الإجمالي"), t("المسترد"))) +
                credits.map { listOf(t(it.number), t(invoicesById[it.invoiceId]?.invoiceNumber.orEmpty()), t(it.supplierCreditNumber), ReportWorkbook.date(it.returnedAtUtc), m(it.totalMinor - it.taxMinor), m(it.taxMinor), m(it.totalMinor), m(it.refundedMinor)) }
        )
        val accountSheet = ReportWorkbook.Sheet(
            "حركة الحسابات",
            listOf(listOf(t("الحساب"), t("أول الفترة"), t("الوارد"), t("الصادر"), t("آخر الفترة"), t("الحالي"))) +
                report.accounts.map { listOf(t(it.name), m(it.opening), m(it.incoming), m(it.outgoing), m(it.closing), m(it.current)) }
        )
        // The account sheet is added only in the financial review.
        return listOf(summary, purchaseSheet, returnSheet) + (if (financial) listOf(accountSheet) else emptyList())
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (financial) tr("المراجعة المالية وحركة الأرصدة") else tr("تقرير المشتريات والمرتجعات"), style = MaterialTheme.typography.titleLarge)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These fields accept any text. Bad input only shows up as an error on the next
                // refresh.
                OutlinedTextField(from, { from = it }, label = { Text(tr("من YYYY-MM-DD")) }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(to, { to = it }, label = { Text(tr("إلى YYYY-MM-DD")) }, singleLine = true, modifier = Modifier.weight(1f))
            }
            SettingsActions {
                SettingsTonalButton({ refresh() }, enabled = !busy) { Text(tr("إعداد التقرير")) }
                SettingsOutlinedButton({
                    try {
                        // `sheets()` runs before the picker opens, so a failure shows a message
                        // instead of creating an empty document. `toList()` copies the text lines.
                        exportSnapshot = lines.toList() to sheets()
                        pdfLauncher.launch("Northwind-financial-review.pdf")
                    } catch (e: Exception) {
                        message = e.message.orEmpty()
                    }
                }, enabled = !busy && info != null) { Text("PDF") }
                SettingsOutlinedButton({
                    try {
                        // The same snapshot step as the PDF button, followed by the spreadsheet
                        // picker.
                        exportSnapshot = lines.toList() to sheets()
                        xlsxLauncher.launch("Northwind-financial-review.xlsx")
                    } catch (e: Exception) {
                        message = e.message.orEmpty()
                    }
                }, enabled = !busy && info != null) { Text("Excel") }
            }
            // The tabs, filters and search appear only in the purchases report.
            if (!financial) {
                SettingsActions {
                    SettingsChoiceChip(tab == "purchases", { tab = "purchases" }) { Text(tr("المشتريات")) }
                    SettingsChoiceChip(tab == "returns", { tab = "returns" }) { Text(tr("المرتجعات")) }
                }
                PurchaseReportFilters(state, invoiceSupplier, { invoiceSupplier = it }, returnEmployee, { returnEmployee = it })
                OutlinedTextField(query, { query = it }, label = { Text(tr("بحث")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            if (message.isNotBlank()) Text(message)
            if (info != null) {
                // Whenever `info` is non-null, both entries exist, because they were added
                // unconditionally above.
                Text(lines[1]); Text(lines[2])
                OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    for ((label, amount) in metricRows) Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f)); Text(Money(amount).format()) }
                } }
                Text(lines.last(), style = MaterialTheme.typography.bodySmall)
            }
        }
        }
        // The financial review lists accounts. Otherwise `tab` chooses the filtered purchases or
        // returns. Lazy keys must be unique ids, and a duplicate throws.
        if (financial) items(info?.accounts.orEmpty(), key = { it.id }) { row -> Text("${row.name} • ${tr("وارد")} ${Money(row.incoming).format()} • ${tr("صادر")} ${Money(row.outgoing).format()} • ${tr("آخر الفترة")} ${Money(row.closing).format()} • ${tr("الحالي")} ${Money(row.current).format()}", style = MaterialTheme.typography.bodySmall) }
        else if (tab == "purchases") {
            items(purchases, key = { it.id }) { it ->
                PurchasesRow("${tr("المشتريات")} • ${it.invoiceNumber}", "${it.supplierName} • ${purchaseDate(it.invoiceDateUtc)}", Money(it.grandTotalMinor).format())
            }
        } else {
            items(returns, key = { it.id }) { credit ->
                PurchasesRow("${tr("مرتجع مشتريات")} • ${credit.number}", "${invoicesById[credit.invoiceId]?.invoiceNumber.orEmpty()} • ${purchaseDate(credit.returnedAtUtc)}", Money(credit.totalMinor).format())
            }
        }
    }
}

/**
 * Shows two chip rows whose "all" chip sends null. The chip for the current id shows as selected,
 * and picking one reports its id to the caller.
 */
@Composable
private fun PurchaseReportFilters(
    state: ManagementUiState,
    supplier: String?,
    chooseSupplier: (String?) -> Unit,
    employee: String?,
    chooseEmployee: (String?) -> Unit
) {
    SettingsActions {
        SettingsChoiceChip(supplier == null, { chooseSupplier(null) }) { Text(tr("الكل")) }
        for (entry in state.suppliers) SettingsChoiceChip(supplier == entry.id, { chooseSupplier(entry.id) }) { Text(entry.name) }
    }
    SettingsActions {
        SettingsChoiceChip(employee == null, { chooseEmployee(null) }) { Text(tr("الكل")) }
        for (user in state.users) SettingsChoiceChip(employee == user.id, { chooseEmployee(user.id) }) { Text(user.displayName) }
    }
}

/** One purchase or return line of the report: title, details and amount. */
@Composable
private fun PurchasesRow(title: String, details: String, amount: String) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(details)
            Text(amount)
        }
    }
}
