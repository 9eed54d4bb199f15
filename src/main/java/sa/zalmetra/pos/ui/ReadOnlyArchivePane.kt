/*
 * Shows a read-only screen over the archive held by PosViewModel, used while new work is blocked
 * by the given CommercialStatus. Until the user is signed in, only the sign-in screen is drawn.
 * After sign-in, the screen builds tabs from the user's permissions, filters archive lists by a
 * shared search query and draws the selected tab. The settle flag, taken from
 * status.expiredLicense, adds shift handling, credit collection and refunds. View-model events
 * feed the snackbar and the shift dialog.
 */
package sa.zalmetra.pos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.licensing.CommercialStatus
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.updates.UpdatesPane
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * Reads all data from viewModel state flows, so it recomposes whenever the archive, the session or
 * the selected sale changes. activate is only passed to the first action button.
 */
@Composable
fun ReadOnlyArchivePane(
    viewModel: PosViewModel,
    status: CommercialStatus,
    activate: () -> Unit
) {
    // Local flag for the dialog that embeds UpdatesPane. Its height is capped at 480dp so a long
    // pane stays inside the dialog.
    var showAlert by remember { mutableStateOf(false) }
    if (showAlert) {
        ScreenAlertDialog(onDismissRequest = { showAlert = false }, confirmButton = {
            TextButton(onClick = { showAlert = false }) { Text("إغلاق") }
        }, title = {
            Text(tr("معلومات الاشتراك"))
        }, text = {
            Box(Modifier.fillMaxWidth().heightIn(max = 480.dp), contentAlignment = Alignment.TopStart) { UpdatesPane(viewModel) }
        })
    }
    val authenticated by viewModel.isAuthenticated.collectAsStateWithLifecycle()
    val authenticating by viewModel.isAuthenticating.collectAsStateWithLifecycle()
    val archive by viewModel.managementState.collectAsStateWithLifecycle()
    val saleDetails by viewModel.selectedSaleDetails.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var showShift by remember { mutableStateOf(false) }
    // When false, the shift button, the CREDIT tab, refunds and ShiftRequired handling are all
    // left out. The notice text then takes its other branch.
    val settle = status.expiredLicense
    // Keyed on viewModel, so collection restarts only if the view model instance changes.
    // ShiftRequired opens the shift dialog only when settle is true; other event types are
    // ignored.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is PosEvent.Message -> snackbar.showSnackbar(event.text)
                is PosEvent.OpenShiftRequired -> if (settle) showShift = true
                else -> Unit
            }
        }
    }
    // Returns early, so nothing below is built for a signed-out user. archive.users is passed to
    // AuthScreen along with login, admin creation and recovery actions. AuthScreen offers no
    // restore; restoreBackup needs a signed-in user with the backup permission.
    if (!authenticated) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inner ->
            AuthScreen(
                viewModel::login,
                authenticating,
                Modifier.fillMaxSize().padding(inner),
                archive.users,
                recoveryRequest = viewModel::recoveryRequest,
                recoveryReset = viewModel::recoveryReset,
                setupAdmin = viewModel::createInitialAdmin
            )
        }
        return
    }
    // Rebuilt on each recomposition from current permissions. FISCAL is always added last, so the
    // list is never empty. A user with no other permissions still gets that one tab.
    val tabs = buildList {
        if (viewModel.hasPermission(AppPermission.SALES_HISTORY)) add("SALES" to "الفواتير السابقة")
        if (viewModel.hasPermission(AppPermission.PURCHASES)) add("PURCHASES" to "المشتريات")
        if (viewModel.hasPermission(AppPermission.FINANCE)) add("FINANCE" to "السندات والتحويلات")
        if (viewModel.hasPermission(AppPermission.PARTNERS)) add("PARTNERS" to "العملاء والموردون")
        if (viewModel.hasPermission(AppPermission.REPORTS)) add("REPORTS" to "التقارير")
        if (settle && viewModel.hasPermission(AppPermission.PARTNERS)) add("CREDIT" to "تحصيل الآجل")
        add("FISCAL" to "الفوترة الإلكترونية")
    }
    // Set once from the first tab at first composition. Later changes to tabs do not reset it, and
    // the when block below matches on the key alone.
    var tab by remember { mutableStateOf(tabs.firstOrNull()?.first ?: "") }
    var query by remember { mutableStateOf("") }
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    // Holds the invoice id and cash flag of a pending refund. It is re-created, and so cleared,
    // when the user id or settle changes. The dialog's dismiss callback sets it back to null.
    var refundTarget by remember(user?.id, settle) { mutableStateOf<Pair<String, Boolean>?>(null) }
    if (settle && viewModel.hasPermission(AppPermission.REFUND)) {
        refundTarget?.let { (invoiceId, isCash) ->
            SalesReturnDialog(invoiceId, isCash, viewModel::returnableSale, viewModel::reviewSalesReturn,
                viewModel::saveSalesReturn) {
                refundTarget = null
            }
        }
    }
    // The current user's open shift, if any. It decides both the shift button label and which
    // shift dialog appears.
    val shift = archive.shifts.firstOrNull { it.status == "OPEN" && it.userId == user?.id }
    // With an open shift, the close dialog sends counted cash, note, card and transfer amounts.
    // Without one, the quick dialog opens a shift with the opening cash and ignores its second
    // value. Both paths clear showShift.
    if (showShift) if (shift != null) ShiftCloseDialog(shift, { showShift = false }, { counted, note, card, transfer -> viewModel.closeShift(counted, note, card, transfer, false); showShift = false })
    else QuickShiftDialog(false, { showShift = false }, onConfirm = { openingCash, _ -> viewModel.openShift(openingCash); showShift = false })
    // The result is null when the user cancels the file picker, and then no backup is exported.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) {
        if (it != null) viewModel.exportBackup(it)
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).safeDrawingPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(tr("السجلات — للقراءة فقط"), style = MaterialTheme.typography.titleLarge)
            // Uses the same expiredLicense check as settle, so the notice always matches the
            // actions shown.
            Text(tr(if (status.expiredLicense) "انتهى الاشتراك ومهلة السماح؛ إصدار المبيعات الجديدة متوقف حتى التجديد. التقارير وتحصيل الآجل ومرتجع الفواتير السابقة وإرسالها للهيئة مستمرة."
                else "انتهت تجربة 100 فاتورة. بياناتك محفوظة ومتاحة للقراءة؛ فعّل الجهاز لمتابعة العمل."))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { ScreenButton(activate) { Text(tr("تفعيل الجهاز")) } }
                // Shown only when settling and the user has SHIFTS permission. The label follows
                // whether an open shift exists.
                if (settle && viewModel.hasPermission(AppPermission.SHIFTS)) item { OutlinedButton({ showShift = true }) { Text(tr(if (shift != null) "إغلاق المناوبة" else "فتح مناوبة")) } }
                // Starts the document picker with a suggested file name. The chosen location is
                // handled by the launcher callback.
                if (viewModel.hasPermission(AppPermission.BACKUP)) item { OutlinedButton({ launcher.launch("POS-backup.bak") }) { Text("إنشاء نسخة") } }
                item { TextButton(viewModel::refreshCurrent) { Text(tr("تحديث")) } }
                item { TextButton({ showAlert = true }) { Text(tr("التحديثات")) } }
                item { Spacer(Modifier.width(8.dp)) }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(tabs) { (key, label) ->
                    FilterChip(selected = tab == key, onClick = { tab = key; query = "" }, label = { Text(tr(label)) })
                }
            }
            // Hidden on REPORTS, which filters through date-range and filter callbacks instead.
            // Picking a chip also clears the query.
            if (tab != "REPORTS") OutlinedTextField(query, { query = it }, label = { Text("بحث") },
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            // weight(1f) gives the tab content all height left below the header rows.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    "SALES" -> {
                        // Case-insensitive match on invoice number or customer name, with a null
                        // name treated as empty. For example, the query "inv" keeps invoice
                        // "INV-12". A blank query keeps every sale.
                        val rows = archive.sales.filter { query.isBlank() || it.invoiceNumber.contains(query, true) || (it.customerName ?: "").contains(query, true) }
                        // Details are passed only while their invoice is still among the filtered
                        // rows, so filtering a sale out also hides its details.
                        val selected = saleDetails?.takeIf { details -> rows.any { it.id == details.invoice.id } }
                        // Passes a copy of the archive with sales replaced by the filtered rows.
                        // The refund callback is null unless settling.
                        SalesList(viewModel, archive.copy(sales = rows))
                    }
                    "PURCHASES" -> { val rows = archive.purchases.filter { query.isBlank() || it.invoiceNumber.contains(query, true) || (it.supplierInvoiceNumber ?: "").contains(query, true) }
                        // The QR marker is appended only when fiscalQr is non-null. Totals use two
                        // decimals, so 12.5 shows as 12.50.
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { items(rows, key = { it.id }) { purchase -> ReadOnlyRecord("مشتريات ${purchase.invoiceNumber}", "${archive.suppliers.firstOrNull { it.id == purchase.supplierId }?.name.orEmpty()}\n${dateText(purchase.invoiceDateUtc)}\n${tr("المدفوع")}: ${Money(purchase.paidTotalMinor).format()} • ${tr("المستحق")}: ${Money(purchase.dueTotalMinor).format()}", "الإجمالي: ${Money(purchase.grandTotalMinor).format()}") } } }
                    "FINANCE" -> { val rows = archive.vouchers.filter { query.isBlank() || it.number.contains(query, true) || it.description.contains(query, true) }
                        // Only kind "TRANSFER" gets the transfer label; every other kind is shown
                        // as a voucher.
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { items(rows, key = { it.id }) { voucher -> ReadOnlyRecord("${if (voucher.type == "TRANSFER") "تحويل" else "سند"} ${voucher.number}", "${archive.accounts.firstOrNull { it.id == voucher.accountId }?.name.orEmpty()} — ${voucher.description}\n${dateText(voucher.voucherDateUtc)}", "المبلغ: ${Money(voucher.amountMinor).format()}") } } }
                    "PARTNERS" -> { val rows = archive.customers.filter { query.isBlank() || it.name.contains(query, true) || (it.mobile ?: "").contains(query) }
                        // Suppliers use the same rule as customers: the name match ignores case
                        // and the mobile match is exact substring. Both lists share one query.
                        val supplierRows = archive.suppliers.filter { query.isBlank() || it.name.contains(query, true) || (it.mobile ?: "").contains(query) }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keys carry "c-" and "s-" prefixes so that a customer and a supplier
                            // with the same id do not clash in one LazyColumn. Inactive customers
                            // get a prefix on their name.
                            items(rows, key = { "c-${it.id}" }) { customer -> ReadOnlyRecord("${if (customer.isActive) "" else "معطل — "}${customer.name}", "${customer.mobile ?: "بدون جوال"} — رصيد الآجل: ${Money(customer.currentBalanceMinor).format()}", "حد الآجل: ${Money(customer.creditLimitMinor).format()}") }
                            items(supplierRows, key = { "s-${it.id}" }) { supplier -> ReadOnlyRecord("مورد — ${supplier.name}", supplier.mobile ?: "بدون جوال", Money(supplier.currentBalanceMinor).format()) }
                        } }
                    "CREDIT" -> CustomerCreditPane(viewModel, archive)
                    "REPORTS" -> ReportsPane(archive, viewModel = viewModel)
                    "FISCAL" -> Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                        // Wrapped in a scrolling column so a tall report card can scroll inside
                        // the weighted box.
                        FiscalQueueReportCard()
                    }
                    else -> Text(tr("لا توجد صلاحية لعرض هذه السجلات؛ سجّل الدخول بحساب مخوّل."))
                }
            }
        }
    }
}

/**
 * Card with title, description and amount, one line each, used by the purchases, finance and
 * partners tabs.
 */
@Composable
private fun ReadOnlyRecord(title: String, description: String, amount: String) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(description)
            Text(amount)
        }
    }
}

/**
 * Converts epoch milliseconds to local time in the device's zone and swaps the ISO "T" for a
 * space. LocalDateTime drops zero seconds, so 0 in a UTC zone gives "1970-01-01 00:00".
 */
private fun dateText(value: Long): String =
    Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().replace('T', ' ')
