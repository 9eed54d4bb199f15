/*
 * Shows a date-bounded, paged report of cashier-approved invoices that came from source orders,
 * with a filter by source kind, a search box and an XLSX export. A LaunchedEffect reads the sales
 * in `state`, keeps those in the chosen range, builds a `MenuSourceReport.Result` off the main
 * thread and publishes it. Filtering, search and paging are then applied in memory to the
 * published rows. `authorize` runs before the result is published and again before each export,
 * and `canRead` decides whether anything is shown at all.
 */
package sa.zalmetra.pos.ui

import android.app.DatePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.reporting.MenuSourceReport
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * `loadSources` is optional and is only passed through to `buildResult`. `canRead` is called on
 * every recomposition, so a change in permission restarts the load.
 */
@Composable
fun MenuSourceReportsPane(
    state: ManagementUiState,
    canRead: () -> Boolean,
    authorize: suspend () -> Unit,
    loadSources: (suspend (Collection<String>) -> Map<String, MenuSourceReport.Source>)? = null,
) {
    val context = LocalContext.current
    // All day boundaries use this fixed zone, whatever the device zone is. ISO date strings from
    // `toString()` have a fixed width, so comparing them as strings orders them by date.
    val today = LocalDate.now(ZoneId.of("Asia/Riyadh"))
    // The range, filters and page are saveable and survive recreation. The report, errors and
    // flags below are plain `remember` and are rebuilt by the load effect.
    var from by rememberSaveable { mutableStateOf(today.toString()) }
    var to by rememberSaveable { mutableStateOf(today.toString()) }
    var kindFilter by rememberSaveable { mutableStateOf("INTERNAL") }
    var normalizedQuery by rememberSaveable { mutableStateOf("") }
    val page = rememberSaveable { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<MenuSourceReport.Result?>(null) }
    var loadError by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var exporting by remember { mutableStateOf(false) }
    var exportRequest by remember { mutableStateOf<Export?>(null) }
    val readableForDocument = canRead()
    val fromMillis = LocalDate.parse(from).atStartOfDay(ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli()
    // Exclusive end: start of the day after the selected end date.
    val untilMillis = LocalDate.parse(to).plusDays(1)
        .atStartOfDay(ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli()
    // The keys leave out `kindFilter` and the query, so changing either only re-filters the loaded
    // rows and never reloads. A key change cancels the running load and starts a new one.
    LaunchedEffect(state.sales, state.users, fromMillis, untilMillis, readableForDocument) {
        report = null
        loadError = ""
        loading = true
        try {
            // When reading is not allowed, `check` throws and the generic catch below turns that
            // into the load error.
            check(readableForDocument)
            authorize()
            // A sale counts only if it is linked to a source order and either its invoice time or
            // its refund time falls in the half-open range. So a sale invoiced earlier but
            // refunded inside the range is still included.
            val inputSales = state.sales.filter {
                it.sourceOrderId != null && (
                    it.invoiceDateUtc in fromMillis until untilMillis ||
                        it.refundedAtUtc?.let { refundedAt -> refundedAt in fromMillis until untilMillis } == true
                )
            }
            val computed = withContext(Dispatchers.IO) {
                buildMenuSourceReport(inputSales, loadSources, context, state, fromMillis, untilMillis)
            }
            // Authorization is checked again before the result is published.
            authorize()
            report = computed
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a restarted effect really stops. The generic catch
            // below would otherwise swallow it and write an error.
            throw error
        } catch (error: Exception) {
            loadError = tr("تعذر تحميل تقرير الطلبات؛ تحقق من الصلاحية وحاول مجددًا")
        } finally {
            loading = false
        }
    }
    // Search is a case-insensitive substring match on name, cashier, invoice number or receipt
    // number. A blank query keeps every row of the chosen kind.
    val visibleRows = remember(report, kindFilter, normalizedQuery) {
        val source = (report?.rows ?: emptyList()).filter { it.source.kind == kindFilter }
        if (normalizedQuery.isBlank()) source
        else source.filter { row ->
            listOf(
                row.source.registeredName, row.cashierName,
                row.invoiceNumber, row.source.receiptNumber.toString(),
            ).any { it.contains(normalizedQuery, true) }
        }
    }
    val pageSize = 25
    // This is ceiling division with a floor of one page. For example, 51 rows give (51+24)/25 = 3
    // pages, and 0 rows give 0, which is raised to 1.
    val pageCount = ((visibleRows.size + pageSize - 1) / pageSize).coerceAtLeast(1)
    // Clamping covers the frame in which the rows have shrunk but the reset below has not run yet.
    val clampedPage = page.intValue.coerceIn(0, pageCount - 1)
    // Any change to the visible rows, including the first load, returns the list to page 0.
    LaunchedEffect(visibleRows) { page.intValue = 0 }
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        val request = exportRequest
        // The request is cleared before the URI is checked. A cancelled file picker therefore
        // still re-enables the export button, which waits for `exportRequest` to be null.
        exportRequest = null
        if (uri == null || request == null) return@rememberLauncherForActivityResult
        scope.launch {
            exporting = true
            try {
                // Permission is re-checked right before the file is written. A failure here, or in
                // the write itself, is shown through the same `loadError` text.
                authorize()
                withContext(Dispatchers.IO) {
                    writeMenuSourceReport(request, authorize, context, uri)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                loadError = tr("تعذر إكمال تصدير التقرير؛ حاول مرة أخرى")
            } finally {
                exporting = false
            }
        }
    }
    // The state, the load effect and the launcher are all set up before this return. They stay
    // registered while only the permission message is shown.
    if (!readableForDocument) {
        Text(tr("تحتاج صلاحية التقارير")); return
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("menu-source-reports"),
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    tr("طلبات انتهت بفاتورة معتمدة من الكاشير"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These literal kinds must match `row.source.kind` exactly. A row of any other
                    // kind is never shown.
                    SelectionChip(kindFilter == "INTERNAL", { kindFilter = "INTERNAL" },
                        { Text(tr("طلبات عبر فاتورة الكاشير")) }, Modifier.weight(1f))
                    SelectionChip(kindFilter == "MENU", { kindFilter = "MENU" },
                        { Text(tr("طلبات عبر منيو الطلب")) }, Modifier.weight(1f))
                }
                OutlinedTextField(normalizedQuery, {
                    normalizedQuery = it
                }, Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(tr("بحث (اسم، مستخدم، فاتورة، رقم)")) })
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // `DatePickerDialog` counts months from zero, which is why `m + 1` is used
                    // here and `monthValue - 1` below.
                    OutlinedButton(onClick = {
                        val current = LocalDate.parse(from)
                        DatePickerDialog(context, { _, y, m, d ->
                            from = LocalDate.of(y, m + 1, d).toString()
                            // Moving the start past the end pulls the end forward, so the range
                            // never inverts and `LocalDate.parse(to)` still describes a valid
                            // window.
                            if (to < from) to = from
                        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
                    }, Modifier.weight(1f)) { Text(tr("من: {0}", from)) }
                    OutlinedButton(onClick = {
                        val current = LocalDate.parse(to)
                        DatePickerDialog(context, { _, y, m, d ->
                            to = LocalDate.of(y, m + 1, d).toString()
                            if (from > to) from = to
                        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
                    }, Modifier.weight(1f)) { Text(tr("إلى: {0}", to)) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({
                        // `to` is assigned after `from`, so it takes the new value of today.
                        from = today.toString(); to = from
                    }) { Text(tr("اليوم")) }
                    TextButton({
                        // Subtracting six days and including today gives seven calendar days.
                        from = today.minusDays(6).toString(); to = today.toString()
                    }) { Text(tr("آخر 7 أيام")) }
                    TextButton({
                        from = today.withDayOfMonth(1).toString(); to = today.toString()
                    }) { Text(tr("الشهر")) }
                }
                Text(
                    tr("اسم الموظف هو الاسم المسجل لجهاز الطلب وقت إرساله. المبالغ من الفاتورة النهائية، لا من سلة المنيو."),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (loading) {
                    Text(tr("جارٍ تحميل التقرير…"))
                }
                if (loadError.isNotEmpty()) {
                    Text(loadError, color = MaterialTheme.colorScheme.error)
                }
                if (!loading && report != null) {
                    // The `!!` cannot fail here, because the condition above has just checked that
                    // `report` is not null.
                    val loaded = report!!
                    // Counts and totals use the filtered `visibleRows`, so they follow the kind
                    // filter and the search, not the whole report.
                    val sales = visibleRows.count { !it.refund }
                    val refunds = visibleRows.count { it.refund }
                    Text(tr("{0} طلب معتمد • {1} مرتجع", sales, refunds))
                    Text(
                        tr(
                            "الصافي: {0} • الضريبة: {1}",
                            Money(MenuSourceReport.total(visibleRows)).format(),
                            Money(MenuSourceReport.tax(visibleRows)).format(),
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // `unclassified` comes from the whole loaded result and ignores the kind
                    // filter and the search.
                    if (loaded.unclassified > 0) {
                        Text(
                            tr(
                                "{0} فاتورة مرتبطة لا تتوفر بيانات مصدرها؛ لم تُصنّف بالتخمين",
                                loaded.unclassified,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The click takes a snapshot of the rows and filters, so later edits do not
                    // change the file. The button stays disabled while a request is pending or an
                    // export is running, which prevents a second launch.
                    OutlinedButton(
                        onClick = {
                            exportRequest = Export(visibleRows.toList(), from, to, normalizedQuery)
                            launcher.launch("SMCO-menu-$kindFilter-$from-$to.xlsx")
                        },
                        enabled = !exporting && exportRequest == null,
                    ) { Text(tr("تصدير XLSX")) }
                }
            }
        }
        // The empty-state card appears only after a successful load, never while loading or after
        // an error.
        if (!loading && report != null && visibleRows.isEmpty()) item {
            Card {
                Text(
                    tr("لا توجد طلبات مطابقة ضمن المدة المحددة."),
                    Modifier.fillMaxWidth().padding(16.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Page slicing works by offset. For example, on page index 2 the code drops 50 rows and
        // takes 25. The key pairs `invoiceId` with the refund flag, so a sale row and a refund row
        // for the same invoice get different keys.
        items(visibleRows.drop(clampedPage * pageSize).take(pageSize),
            key = { "${it.invoiceId}:${it.refund}" }) { row ->
            ReportRow(row, kindFilter)
        }
        if (pageCount > 1) item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // These buttons step from the clamped page, not the raw saved value, so they
                // always move within 0 to `pageCount - 1`.
                TextButton({ page.intValue = clampedPage - 1 }, enabled = clampedPage > 0) {
                    Text(tr("السابق"))
                }
                Text("${clampedPage + 1} / $pageCount")
                TextButton(
                    { page.intValue = clampedPage + 1 },
                    enabled = clampedPage + 1 < pageCount,
                ) { Text(tr("التالي")) }
            }
        }
    }
}

/** One report row in a full-width card. */
@Composable
private fun ReportRow(row: MenuSourceReport.Row, kind: String) {
    Card(Modifier.fillMaxWidth()) { MenuSourceReportRowContent(row, kind) }
}
