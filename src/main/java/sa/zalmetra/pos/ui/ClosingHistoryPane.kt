/*
 * Two Compose report screens list closed cash shifts and vouchers, each filtered by a local-date
 * range and a case-insensitive text search. Each screen keeps its own filter state with remember
 * and recomputes the filtered list from ManagementUiState on every recomposition, so nothing is
 * cached between filter changes. ReportDates is shared by both screens and hands the chosen range
 * back through a callback; the caller stores it. Tapping a closed shift opens a dialog whose text
 * comes from ClosingReportFormatter, and from there the shift can be passed to the resend
 * callback.
 */
package sa.zalmetra.pos.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.VoucherEntity
import sa.zalmetra.pos.domain.ClosingMatch
import sa.zalmetra.pos.domain.closingMatch
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.VoucherPurpose
import sa.zalmetra.pos.reporting.ClosingReportFormatter
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * Opens a platform date picker for each end of the range and always reports both dates together,
 * so the caller updates from and to in one step.
 */
@Composable
private fun ReportDates(
    from: LocalDate,
    to: LocalDate,
    onChange: (LocalDate, LocalDate) -> Unit
) {
    val context = LocalContext.current
    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        // DatePickerDialog counts months from zero, so the current month goes in as monthValue - 1
        // and comes back as m + 1; picking March gives m = 2 and LocalDate month 3.
        TextButton(onClick = {
            DatePickerDialog(context, { _, y, m, d ->
                val picked = LocalDate.of(y, m + 1, d)
                // A start date later than the current end pulls the end forward, so from never
                // passes to; with to on the 5th, picking the 9th reports (9th, 9th).
                onChange(picked, maxOf(picked, to))
            }, from.year, from.monthValue - 1, from.dayOfMonth).show()
        }) { Text(tr("من {0}", from)) }
        TextButton(onClick = {
            DatePickerDialog(context, { _, y, m, d ->
                val picked = LocalDate.of(y, m + 1, d)
                // Mirrors the start picker: an end date earlier than from pulls the start back to
                // the same day.
                onChange(minOf(picked, from), picked)
            }, to.year, to.monthValue - 1, to.dayOfMonth).show()
        }) { Text(tr("إلى {0}", to)) }
    }
}

/**
 * The optional actions slot changes the header layout, and print is passed through to each shift
 * row; resend is called only from the details dialog.
 */
@Composable
fun ClosingHistoryPane(
    state: ManagementUiState,
    resend: (CashShiftEntity) -> Unit,
    showBalances: Boolean = false,
    print: ((CashShiftEntity) -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxSize(),
    showTitle: Boolean = true,
    actions: (@Composable () -> Unit)? = null
) {
    // Both dates start at today and survive recomposition, but they reset when the pane leaves
    // composition.
    var fromDate by remember { mutableStateOf(LocalDate.now()) }
    var toDate by remember { mutableStateOf(LocalDate.now()) }
    var search by remember { mutableStateOf("") }
    val selectedShift = remember { mutableStateOf<CashShiftEntity?>(null) }
    var selected by selectedShift
    // The range is half-open [start, end) in the device time zone, and end is midnight after
    // toDate, so the whole last day counts; with from = to = today it covers exactly today's 24
    // hours.
    val start = fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = toDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Id-to-name maps are used both for search and for display; ids with no entry become empty
    // strings, so they never match a search.
    val users = state.users.associate { it.id to it.displayName }
    val accounts = state.accounts.associate { it.id to it.name }
    val list = state.shifts.filter {
        // Only CLOSED shifts qualify; a null closedAtUtc is read as 0, which falls outside any
        // range that starts after the epoch, and a blank search matches every shift.
        it.status == "CLOSED" && (it.closedAtUtc ?: 0L) in start until end &&
            (search.isBlank() || listOf(it.number, users[it.userId].orEmpty(), accounts[it.accountId].orEmpty()).any { value -> value.contains(search, ignoreCase = true) })
    }

    LazyColumn(
        modifier = modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
    ) {
        if (showTitle) item { ClosingHistoryTitle() }
        item {
            InterfaceBoxWithConstraints(Modifier.fillMaxWidth()) {
                if (actions != null) {
                    // When actions are supplied, widths of 760dp or more put the actions and the
                    // search on one row, weighted 1.3 to 1; narrower widths stack them, and the
                    // date pickers move to their own item below.
                    if (maxWidth >= 760.dp) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1.3f),
                                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                actions()
                            }
                            CompactSearch(search, { search = it }, tr("بحث بالموظف أو رقم المناوبة أو الصندوق"), Modifier.weight(1f).testTag("closing-search"))
                        }
                    } else {
                        Column(horizontalAlignment = Alignment.Start, verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                            SettingsActions { actions() }
                            CompactSearch(search, { search = it }, tr("بحث بالموظف أو رقم المناوبة أو الصندوق"), Modifier.fillMaxWidth().testTag("closing-search"))
                        }
                    }
                } else if (maxWidth >= 600.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ReportDates(fromDate, toDate) { from, to -> fromDate = from; toDate = to }
                        CompactSearch(search, { search = it }, tr("بحث بالموظف أو رقم المناوبة أو الصندوق"), Modifier.weight(1f).testTag("closing-search"))
                    }
                } else {
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                        ReportDates(fromDate, toDate) { from, to -> fromDate = from; toDate = to }
                        CompactSearch(search, { search = it }, tr("بحث بالموظف أو رقم المناوبة أو الصندوق"), Modifier.fillMaxWidth().testTag("closing-search"))
                    }
                }
            }
        }
        // The dates need their own row only when the actions have taken the header.
        if (actions != null) item { ReportDates(fromDate, toDate) { from, to -> fromDate = from; toDate = to } }
        // The count is taken from the filtered list, not from all shifts.
        item { Text(tr("عدد الإقفالات: {0}", list.size)) }
        if (list.isEmpty()) item { ClosingEmptyMessage() }
        // Keying rows by id keeps each row's composition attached to its shift when the filter
        // adds or removes entries.
        items(list, key = { it.id }) { shift ->
            ClosingShiftItem(shift, users, print, selectedShift)
        }
    }

    // The dialog stays up while a shift is selected; both close paths clear selected.
    selected?.let { shift ->
        val text = remember(shift, state.sales, state.vouchers, users, accounts, showBalances) {
            ClosingReportFormatter.format(shift, users[shift.userId].orEmpty(), state.sales, state.vouchers, accounts, showBalances)
        }
        ScreenAlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton(onClick = { selected = null }) { ClosingDismissLabel() } },
            dismissButton = { TextButton(onClick = { resend(shift) }) { ClosingConfirmLabel() } },
            title = { Text(tr("تفاصيل {0}", shift.number)) },
            text = { Text(text, modifier = Modifier.verticalScroll(rememberScrollState())) }
        )
    }
}

/**
 * Same date-range and search pattern as the closing pane, plus chips that filter by voucher type
 * and purpose.
 */
@Composable
fun VoucherReportsPane(state: ManagementUiState) {
    var fromDate by remember { mutableStateOf(LocalDate.now()) }
    var toDate by remember { mutableStateOf(LocalDate.now()) }
    var search by remember { mutableStateOf("") }
    // An empty string means no filter for both type and purpose.
    var typeFilter by remember { mutableStateOf("") }
    var purposeFilter by remember { mutableStateOf("") }
    // The keys double as type codes, and the "" key is the chip that clears the filter; mapOf
    // keeps insertion order, so the chips appear in this order.
    val labels = mapOf(
        "" to tr("الكل"),
        "RECEIPT" to tr("قبض"),
        "PAYMENT" to tr("دفع"),
        "EXPENSE" to tr("مصروف"),
        "TRANSFER" to tr("تحويل")
    )
    val start = fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = toDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val accounts = state.accounts.associate { it.id to it.name }
    // Voided vouchers are always excluded; the date test uses the same half-open local-day range,
    // and the search covers the number, the description and both account names.
    val list = state.vouchers.filter { v ->
        !v.isVoided &&
            (purposeFilter.isEmpty() || v.purpose == purposeFilter) &&
            v.voucherDateUtc in start until end &&
            (typeFilter.isEmpty() || v.type == typeFilter) &&
            (search.isBlank() || listOf(v.number, v.description, accounts[v.accountId].orEmpty(), accounts[v.counterAccountId].orEmpty()).any { it.contains(search, ignoreCase = true) })
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
    ) {
        item { VoucherReportsHeader() }
        item { ReportDates(fromDate, toDate) { from, to -> fromDate = from; toDate = to } }
        item {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { VoucherSearchLabel() }
            )
        }
        item {
            LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                items(labels.keys.toList()) { value -> TypeFilterItem(value, typeFilter, labels) { typeFilter = value } }
            }
        }
        item {
            LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                // The leading chip shows as selected while no purpose is chosen; the other purpose
                // chips come from VoucherPurpose.codes.
                item { SelectionChip(purposeFilter.isEmpty(), { purposeFilter = "" }, { VoucherAllChipLabel() }) }
                items(VoucherPurpose.codes) { code -> CodeFilterItem(code, purposeFilter) { purposeFilter = code } }
            }
        }
        item {
            // Amounts are summed in minor units regardless of type, so receipts and payments add
            // instead of cancelling; a receipt of 500 and a payment of 200 give 700.
            val total = list.sumOf { it.amountMinor }
            Text(tr("عدد السندات {0} • مجموع مبالغ السندات {1} (ليس صافي الرصيد)", list.size, Money(total).format()))
        }
        if (list.isEmpty()) item { VoucherEmptyMessage() }
        // Each row receives the type labels, the account names and the whole state.
        items(list, key = { it.id }) { entity ->
            VoucherItem(entity, labels, accounts, state)
        }
    }
}

/** One closed shift: number, employee, closing time and totals, its match label and its actions. */
@Composable
private fun ClosingShiftItem(
    shift: CashShiftEntity,
    users: Map<String, String>,
    print: ((CashShiftEntity) -> Unit)?,
    selected: MutableState<CashShiftEntity?>,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
            Text(shift.number, style = MaterialTheme.typography.titleMedium)
            Text(tr("{0} • {1}", users[shift.userId].orEmpty(), dateTime(shift.closedAtUtc ?: shift.openedAtUtc)))
            Text(tr("النقد المتوقع {0} • الفعلي {1} • الفرق {2}", Money(shift.expectedCashMinor).format(), Money(shift.actualCashMinor).format(), Money(shift.differenceMinor).format()))
            val match = closingMatch(shift)
            ClosingMatchLabel(match, if (match == ClosingMatch.MATCHED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) { ClosingShiftActions(shift, print, selected) }
        }
    }
}

/** One voucher: type and number, purpose, accounts, date and amount. */
@Composable
private fun VoucherItem(voucher: VoucherEntity, labels: Map<String, String>, accounts: Map<String, String>, state: ManagementUiState) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
            Text("${labels[voucher.type] ?: voucher.type} ${voucher.number}", style = MaterialTheme.typography.titleMedium)
            Text(voucher.description)
            Text(tr("{0} • {1}", VoucherPurpose.label(voucher.purpose), listOfNotNull(accounts[voucher.accountId], voucher.counterAccountId?.let { accounts[it] }).joinToString(" ← ")))
            val user = state.users.firstOrNull { it.id == voucher.createdByUserId }?.displayName.orEmpty()
            Text(tr("{0} • {1} • {2}", dateTime(voucher.voucherDateUtc), user, Money(voucher.amountMinor).format()))
        }
    }
}

@Composable
private fun TypeFilterItem(value: String, selected: String, labels: Map<String, String>, choose: () -> Unit) {
    SelectionChip(selected == value, choose, { Text(labels.getValue(value)) })
}

@Composable
private fun CodeFilterItem(code: String, selected: String, choose: () -> Unit) {
    SelectionChip(selected == code, choose, { Text(VoucherPurpose.label(code)) })
}

@Composable
private fun CompactSearch(value: String, change: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(value, change, modifier, singleLine = true, label = { Text(label) })
}

@Composable
private fun ClosingHistoryTitle() = Text(tr("تقارير الإقفالات اليومية"), style = MaterialTheme.typography.titleLarge)

@Composable
private fun ClosingEmptyMessage() = Text(tr("لا توجد إقفالات مطابقة"))

@Composable
private fun ClosingDismissLabel() = Text(tr("إغلاق"))

@Composable
private fun ClosingConfirmLabel() = Text(tr("إعادة إرسال التقرير"))

@Composable
private fun VoucherReportsHeader() = Text(tr("السندات والمصروفات والتحويلات"), style = MaterialTheme.typography.titleLarge)

@Composable
private fun VoucherSearchLabel() = Text(tr("بحث بالبيان أو السند أو الحساب"))

@Composable
private fun VoucherAllChipLabel() = Text(tr("الكل"))

@Composable
private fun VoucherEmptyMessage() = Text(tr("لا توجد سندات مطابقة"))

private fun dateTime(value: Long): String =
    Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDateTime().withNano(0).toString().replace('T', ' ')
