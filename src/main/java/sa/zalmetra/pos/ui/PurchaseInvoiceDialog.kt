/*
 * The new purchase invoice: supplier, the supplier's invoice number and date, lines of product,
 * quantity and unit cost, whether the costs include tax, and the amount paid now from a financial
 * account. Saving hands the lines to createPurchase through save. SupplierDocumentDateField is the
 * yyyy-MM-dd field of a supplier document, shared with the purchase return.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.PurchaseDraftLine
import sa.zalmetra.pos.data.SupplierDocumentDates
import sa.zalmetra.pos.data.displayName
import sa.zalmetra.pos.data.isFinancial
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr
import java.time.LocalDate

@Composable
internal fun SupplierDocumentDateField(value: String, change: (String) -> Unit, label: String) {
    val valid = runCatching { SupplierDocumentDates.normalize(value) }.isSuccess
    OutlinedTextField(
        value,
        { change(it.filter { c -> c.isDigit() || c == '-' }.take(10)) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("YYYY-MM-DD") },
        isError = !valid,
        singleLine = true,
    )
}

private class PurchaseLineText(val productId: String, quantity: String, cost: String) {
    var quantity by mutableStateOf(quantity)
    var cost by mutableStateOf(cost)
}

@Composable
internal fun PurchaseInvoiceDialog(
    state: ManagementUiState,
    close: () -> Unit,
    save: (String, List<PurchaseDraftLine>, Long, String?, Boolean, String?, String?) -> Unit,
) {
    var supplierId by remember { mutableStateOf(state.suppliers.firstOrNull { it.isActive }?.id) }
    var number by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now(SupplierDocumentDates.getZone()).toString()) }
    var includesTax by remember { mutableStateOf(false) }
    var paid by remember { mutableStateOf("0") }
    var accountId by remember { mutableStateOf(state.accounts.firstOrNull { it.isActive && it.type == "CASH" }?.id) }
    var search by remember { mutableStateOf("") }
    val lines = remember { mutableStateListOf<PurchaseLineText>() }
    val forPurchase = state.categories.filter { it.forPurchase }.map { it.id }.toSet()
    val products = state.products.filter { it.categoryId == null || it.categoryId in forPurchase }
    val names = state.products.associate { it.id to it.displayName }
    val drafts = lines.map { line -> milliOf(line.quantity)?.let { q -> minorOf(line.cost)?.let { c -> PurchaseDraftLine(line.productId, q, c) } } }
    val paidMinor = minorOf(paid)
    val valid = supplierId != null && lines.isNotEmpty() && drafts.all { it != null && it.quantityMilli > 0 && it.unitCostMinor >= 0 } &&
        paidMinor != null && paidMinor >= 0 && (paidMinor == 0L || accountId != null) &&
        runCatching { SupplierDocumentDates.normalize(date) }.isSuccess
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = {
            SettingsPrimaryButton({
                save(supplierId!!, drafts.map { it!! }, paidMinor!!, accountId.takeIf { paidMinor > 0 }, includesTax, number.trim().ifBlank { null }, date.ifBlank { null })
            }, enabled = valid) { Text(tr("حفظ فاتورة المشتريات")) }
        },
        dismissButton = { TextButton(close) { Text(tr("إلغاء")) } },
        title = { Text(tr("فاتورة مشتريات جديدة")) },
        text = {
            Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("المورد"))
                if (state.suppliers.isEmpty()) Text(tr("أضف المورد أولًا من العملاء والموردين"), color = MaterialTheme.colorScheme.error)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(state.suppliers.filter { it.isActive }, key = { it.id }) { SelectionChip(supplierId == it.id, { supplierId = it.id }, { Text(it.name) }) }
                }
                OutlinedTextField(number, { number = it.take(60) }, Modifier.fillMaxWidth(), label = { Text(tr("رقم فاتورة المورد")) }, singleLine = true)
                SupplierDocumentDateField(date, { date = it }, tr("تاريخ فاتورة المورد"))
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text(tr("إضافة صنف: بحث بالاسم")) }, singleLine = true)
                if (search.isNotBlank()) products.filter { it.displayName.contains(search.trim(), true) }.take(6).forEach { product ->
                    TextButton({
                        lines += PurchaseLineText(product.id, "1", java.math.BigDecimal.valueOf(product.costMinor, 2).toPlainString())
                        search = ""
                    }) { Text(product.displayName) }
                }
                lines.forEachIndexed { index, line ->
                    Text(names[line.productId].orEmpty(), style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(line.quantity, { line.quantity = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text(tr("الكمية")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                        OutlinedTextField(line.cost, { line.cost = moneyInput(it) }, Modifier.weight(1f), label = { Text(tr("تكلفة الوحدة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                        TextButton({ lines.removeAt(index) }) { Text(tr("حذف")) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) { Text(tr("التكلفة شاملة الضريبة"), Modifier.weight(1f)); Switch(includesTax, { includesTax = it }) }
                Text(tr("الإجمالي قبل الضريبة تقريبًا: {0}", Money(drafts.filterNotNull().sumOf { it.quantityMilli * it.unitCostMinor / 1000 }).format()))
                OutlinedTextField(paid, { paid = moneyInput(it) }, Modifier.fillMaxWidth(), label = { Text(tr("المدفوع الآن")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(state.accounts.filter { it.isActive && it.isFinancial() }, key = { it.id }) { SelectionChip(accountId == it.id, { accountId = it.id }, { Text(it.name) }) }
                }
            }
        },
    )
}

/** The purchases section: PurchasesPane with its new-invoice dialog, wired to the view model. */
@Composable
internal fun PurchasesSection(viewModel: PosViewModel, state: ManagementUiState) {
    var creating by remember { mutableStateOf(false) }
    PurchasesPane(
        state,
        { creating = true },
        viewModel::purchaseDetails,
        viewModel.hasPermission(sa.zalmetra.pos.security.AppPermission.PURCHASE_RETURN),
        viewModel.hasPermission(sa.zalmetra.pos.security.AppPermission.VOUCHER_RECEIPT),
        viewModel.hasPermission(sa.zalmetra.pos.security.AppPermission.REFUND_PRICE_OVERRIDE),
    ) { id, invoiceId, lines, refund, account, reason, creditNumber, creditDate ->
        // The pane hands (…, account, reason, credit number, credit date); returnPurchase takes
        // (…, account, credit number, reason, document date).
        viewModel.returnPurchase(id, invoiceId, lines, refund, account.ifBlank { null }, creditNumber, reason, creditDate)
    }
    if (creating) PurchaseInvoiceDialog(state, { creating = false }) { supplier, lines, paid, account, includesTax, number, date ->
        viewModel.createPurchase(supplier, lines, paid, account, includesTax, number, date)
        creating = false
    }
}
