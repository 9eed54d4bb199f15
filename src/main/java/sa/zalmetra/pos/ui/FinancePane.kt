/*
 * Vouchers and transfers: the voucher form (type, account, counter account for a transfer, amount,
 * purpose and description) saved through createVoucher, and the list of recorded vouchers.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.VoucherPurpose
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun FinancePane(viewModel: PosViewModel, state: ManagementUiState) {
    val labels = mapOf("RECEIPT" to tr("سند قبض"), "PAYMENT" to tr("سند صرف"), "EXPENSE" to tr("مصروف"), "TRANSFER" to tr("تحويل بين الحسابات"))
    val types = labels.keys.filter { viewModel.hasPermission(sa.zalmetra.pos.security.AccessControl.voucherPermission(it)) }
    val type = remember { mutableStateOf(types.firstOrNull() ?: "RECEIPT") }
    val purpose = remember { mutableStateOf("GENERAL") }
    var account by remember { mutableStateOf<String?>(null) }
    var counter by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    val accounts = state.accounts.filter { it.isActive }
    val names = state.accounts.associate { it.id to it.name }
    val purposes = VoucherPurpose.allowed(type.value)
    if (purpose.value !in purposes) purpose.value = purposes.first()
    val transfer = type.value == "TRANSFER"
    val valid = account != null && (minorOf(amount) ?: 0) > 0 && description.isNotBlank() && (!transfer || counter != null && counter != account)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(types.size) { VoucherTypeChipItem(types, type, labels)(this, it) } }
                    Text(if (transfer) tr("من حساب") else tr("الحساب"))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(accounts, key = { it.id }) { SelectionChip(account == it.id, { account = it.id }, { Text(it.name) }) } }
                    if (transfer) {
                        Text(tr("إلى حساب"))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(accounts, key = { it.id }) { SelectionChip(counter == it.id, { counter = it.id }, { Text(it.name) }) } }
                    }
                    if (purposes.size > 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(purposes.size) { VoucherPurposeChipItem(purposes, purpose)(this, it) } }
                    OutlinedTextField(amount, { amount = moneyInput(it) }, label = { Text(tr("المبلغ")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                    OutlinedTextField(description, { description = it.take(200) }, label = { Text(tr("البيان")) }, singleLine = true)
                    SettingsPrimaryButton({
                        viewModel.createVoucher(type.value, account!!, if (transfer) counter else null, minorOf(amount)!!, description.trim(), purpose.value)
                        amount = ""; description = ""
                    }, enabled = valid) { Text(tr("حفظ السند")) }
                }
            }
        }
        items(state.vouchers, key = { it.id }) { voucher ->
            Column(Modifier.fillMaxWidth()) {
                Text(tr("{0} • {1} • {2}", voucher.number, labels[voucher.type] ?: voucher.type, Money(voucher.amountMinor).format()), style = MaterialTheme.typography.titleSmall)
                Text(listOfNotNull(names[voucher.accountId], voucher.counterAccountId?.let { names[it] }, VoucherPurpose.label(voucher.purpose), voucher.description).joinToString(" • "))
                Text(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(voucher.voucherDateUtc)), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
