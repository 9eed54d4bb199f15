/*
 * The partners pane: customers (add, edit, archive, restore) and suppliers (add, tax number), with
 * a button to the loyalty pane. The customer editor and the archive confirmation are dialogs of
 * this file; the view model checks the permission and saves.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.SupplierEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

@Composable
internal fun CustomerManagementList(viewModel: PosViewModel, state: ManagementUiState, openLoyalty: () -> Unit) {
    val archived by viewModel.archivedCustomers.collectAsStateWithLifecycle()
    var tab by remember { mutableStateOf("CUSTOMERS") }
    // A customer with a blank id is a new one.
    var editing by remember { mutableStateOf<CustomerEntity?>(null) }
    var archiving by remember { mutableStateOf<CustomerEntity?>(null) }
    var newSupplier by remember { mutableStateOf(false) }
    var taxFor by remember { mutableStateOf<SupplierEntity?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            SettingsActions {
                SettingsPrimaryButton({ editing = CustomerEntity("", "", "") }) { Text(tr("عميل جديد")) }
                SettingsTonalButton({ newSupplier = true }) { Text(tr("مورد جديد")) }
                SettingsOutlinedButton(openLoyalty) { Text(tr("ولاء العملاء وكشف النقاط")) }
            }
        }
        item {
            SettingsActions {
                SelectionChip(tab == "CUSTOMERS", { tab = "CUSTOMERS" }, { Text(tr("نشط")) })
                SelectionChip(tab == "ARCHIVED", { tab = "ARCHIVED" }, { Text(tr("العملاء المؤرشفون")) })
                SelectionChip(tab == "SUPPLIERS", { tab = "SUPPLIERS" }, { Text(tr("الموردون")) })
            }
        }
        when (tab) {
            "SUPPLIERS" -> items(state.suppliers, key = { it.id }) { supplier ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(supplier.name, style = MaterialTheme.typography.titleMedium)
                        Text(listOfNotNull(supplier.mobile, supplier.taxNumber?.let { tr("الرقم الضريبي: {0}", it) }, Money(supplier.currentBalanceMinor).format()).joinToString(" • "))
                        TextButton({ taxFor = supplier }) { Text(tr("الرقم الضريبي")) }
                    }
                }
            }
            "ARCHIVED" -> items(archived, key = { it.id }) { customer ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(customer.name, style = MaterialTheme.typography.titleMedium)
                        customer.mobile?.let { Text(it) }
                        TextButton({ viewModel.editCustomer(customer.id, customer.name, customer.mobile, false) }) { Text(tr("استعادة العميل")) }
                    }
                }
            }
            else -> items(state.customers, key = { it.id }) { customer ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(customer.name, style = MaterialTheme.typography.titleMedium)
                        Text(listOfNotNull(customer.number, customer.mobile, Money(customer.currentBalanceMinor).format()).joinToString(" • "))
                        SettingsActions {
                            TextButton({ editing = customer }) { Text(tr("تعديل")) }
                            TextButton({ archiving = customer }) { Text(tr("حذف / أرشفة"), color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            }
        }
    }
    editing?.let { customer ->
        PartyDialog(if (customer.id.isBlank()) tr("عميل جديد") else tr("تعديل بيانات العميل"), tr("اسم العميل"), customer.name, customer.mobile.orEmpty(), null, { editing = null }) { name, mobile, _ ->
            if (customer.id.isBlank()) viewModel.addCustomer(name, mobile) else viewModel.editCustomer(customer.id, name, mobile, false)
            editing = null
        }
    }
    if (newSupplier) PartyDialog(tr("مورد جديد"), tr("اسم المورد"), "", "", "", { newSupplier = false }) { name, mobile, tax ->
        viewModel.addSupplier(name, mobile, tax); newSupplier = false
    }
    taxFor?.let { supplier ->
        var tax by remember { mutableStateOf(supplier.taxNumber.orEmpty()) }
        ScreenAlertDialog(
            onDismissRequest = { taxFor = null },
            confirmButton = { SettingsPrimaryButton({ viewModel.setSupplierTaxNumber(supplier.id, tax.trim().ifBlank { null }); taxFor = null }) { Text(tr("حفظ")) } },
            dismissButton = { TextButton({ taxFor = null }) { Text(tr("إلغاء")) } },
            title = { Text(supplier.name) },
            text = { OutlinedTextField(tax, { tax = it.filter(Char::isDigit).take(15) }, label = { Text(tr("الرقم الضريبي")) }, singleLine = true) },
        )
    }
    archiving?.let { customer ->
        ScreenAlertDialog(
            onDismissRequest = { archiving = null },
            confirmButton = { TextButton({ viewModel.editCustomer(customer.id, customer.name, customer.mobile, true); archiving = null }) { Text(tr("أرشفة")) } },
            dismissButton = { TextButton({ archiving = null }) { Text(tr("إلغاء")) } },
            title = { Text(tr("أرشفة العميل؟")) },
            text = { Text(tr("يختفي العميل من اختيار البيع مع الاحتفاظ بفواتيره ونقاطه. لا يمكن أرشفة عميل له رصيد مالي غير مسوى.")) },
        )
    }
}

/** Name and mobile of a customer or supplier; a non-null tax number adds its field. */
@Composable
private fun PartyDialog(title: String, nameLabel: String, initialName: String, initialMobile: String, initialTax: String?, close: () -> Unit, save: (String, String?, String?) -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    var mobile by remember { mutableStateOf(initialMobile) }
    var tax by remember { mutableStateOf(initialTax) }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { SettingsPrimaryButton({ save(name.trim(), mobile.trim().ifBlank { null }, tax?.trim()?.ifBlank { null }) }, enabled = name.isNotBlank()) { Text(tr("حفظ")) } },
        dismissButton = { TextButton(close) { Text(tr("إلغاء")) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it.take(100) }, label = { Text(nameLabel) }, singleLine = true)
                OutlinedTextField(mobile, { mobile = it.take(20) }, label = { Text(tr("رقم الجوال")) }, singleLine = true)
                tax?.let { OutlinedTextField(it, { value -> tax = value.filter(Char::isDigit).take(15) }, label = { Text(tr("الرقم الضريبي")) }, singleLine = true) }
            }
        },
    )
}

/** The partners section: customers and suppliers, and the collection of deferred invoices. */
@Composable
internal fun PartnersPane(viewModel: PosViewModel, state: ManagementUiState, openLoyalty: () -> Unit) {
    var tab by remember { mutableStateOf("PARTNERS") }
    Column(Modifier.fillMaxSize()) {
        SettingsActions {
            SelectionChip(tab == "PARTNERS", { tab = "PARTNERS" }, { Text(tr("العملاء والموردون")) })
            SelectionChip(tab == "CREDIT", { tab = "CREDIT" }, { Text(tr("تحصيل الآجل")) })
        }
        Box(Modifier.weight(1f)) { if (tab == "CREDIT") CustomerCreditPane(viewModel, state) else CustomerManagementList(viewModel, state, openLoyalty) }
    }
}
