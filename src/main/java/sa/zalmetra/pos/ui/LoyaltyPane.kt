/*
 * The loyalty pane: the program settings (on/off, spend or visits mode, thresholds, reward points,
 * point value) saved through saveLoyaltyProgram, and the customers' cards (LoyaltyCardContent)
 * with their progress in the current program; tapping a card lists that customer's ledger.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun LoyaltyPane(state: ManagementUiState, save: (LoyaltyConfigEntity) -> Unit) {
    val config = state.loyaltyConfig
    val selected = remember { mutableStateOf<CustomerEntity?>(null) }
    val byCustomer = state.loyaltyEntries.groupBy { it.customerId }
    val invoices: Map<String, List<SalesInvoiceEntity>> = state.sales.filter { it.customerId != null }.groupBy { it.customerId!! }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { LoyaltySettingsCard(config, save) }
        items(state.customers, key = { it.id }) { customer ->
            val entries = byCustomer[customer.id].orEmpty().filter { it.programId == config.programId }
            val balance = entries.sumOf { it.units }.coerceAtLeast(0)
            val threshold = if (config.mode == "SPEND") config.spendThresholdMinor else config.invoiceThreshold.toLong()
            val remaining = if (threshold > 0) threshold - (balance % threshold) else 0L
            Card(
                onClick = remember(customer) { { selected.value = customer } },
                modifier = Modifier.fillMaxWidth(),
            ) { LoyaltyCardContent(customer, invoices, config, balance, threshold, remaining)(this) }
        }
    }
    selected.value?.let { customer ->
        val entries = byCustomer[customer.id].orEmpty().sortedByDescending { it.createdAt }
        ScreenAlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = { TextButton({ selected.value = null }) { Text(tr("إغلاق")) } },
            title = { Text(tr("كشف نقاط {0}", customer.name)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    if (entries.isEmpty()) item { Text(tr("لا توجد حركات نقاط")) }
                    items(entries, key = { it.id }) { entry ->
                        Column {
                            val typeLabel = when (entry.type) {
                                "REDEEM" -> tr("استخدام")
                                "EARN" -> if (entry.points == 0L) tr("تقدم نحو المكافأة") else tr("اكتساب")
                                "RESTORE" -> tr("استعادة نقاط")
                                else -> tr("تسوية مرتجع")
                            }
                            Text(tr("فاتورة {0} • {1}", entry.invoiceNumber, typeLabel))
                            Text(
                                if (entry.type == "EARN" && entry.points == 0L) tr("فاتورة مؤهلة؛ تُمنح النقاط عند اكتمال شرط المكافأة") else tr("{0} نقطة", entry.points),
                                color = if (entry.points < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            )
                            Text(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(entry.createdAt)), style = MaterialTheme.typography.bodySmall)
                            HorizontalDivider()
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun LoyaltySettingsCard(config: LoyaltyConfigEntity, save: (LoyaltyConfigEntity) -> Unit) {
    var draft by remember(config) { mutableStateOf(config) }
    var threshold by remember(config) { mutableStateOf(if (config.mode == "SPEND") BigDecimal.valueOf(config.spendThresholdMinor, 2).toPlainString() else config.invoiceThreshold.toString()) }
    var minimum by remember(config) { mutableStateOf(BigDecimal.valueOf(config.minimumInvoiceMinor, 2).toPlainString()) }
    var reward by remember(config) { mutableStateOf(config.rewardPoints.toString()) }
    var pointValue by remember(config) { mutableStateOf(BigDecimal.valueOf(config.pointValueMinor, 2).toPlainString()) }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("برنامج الولاء"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Switch(draft.isEnabled, { draft = draft.copy(isEnabled = it) })
            }
            SettingsActions {
                SelectionChip(draft.mode == "SPEND", { if (draft.mode != "SPEND") { draft = draft.copy(mode = "SPEND"); threshold = BigDecimal.valueOf(draft.spendThresholdMinor, 2).toPlainString() } }, { Text(tr("حسب قيمة المشتريات")) })
                SelectionChip(draft.mode == "VISITS", { if (draft.mode != "VISITS") { draft = draft.copy(mode = "VISITS"); threshold = draft.invoiceThreshold.toString() } }, { Text(tr("حسب عدد الفواتير")) })
            }
            OutlinedTextField(threshold, { threshold = if (draft.mode == "SPEND") moneyInput(it) else it.filter(Char::isDigit) }, label = { Text(if (draft.mode == "SPEND") tr("قيمة المشتريات للمكافأة") else tr("عدد الفواتير للمكافأة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
            OutlinedTextField(minimum, { minimum = moneyInput(it) }, label = { Text(tr("أقل قيمة للفاتورة المؤهلة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
            OutlinedTextField(reward, { reward = it.filter(Char::isDigit) }, label = { Text(tr("نقاط المكافأة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
            OutlinedTextField(pointValue, { pointValue = moneyInput(it) }, label = { Text(tr("قيمة النقطة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
            SettingsPrimaryButton({
                save(draft.copy(
                    spendThresholdMinor = if (draft.mode == "SPEND") minorOf(threshold) ?: draft.spendThresholdMinor else draft.spendThresholdMinor,
                    invoiceThreshold = if (draft.mode == "SPEND") draft.invoiceThreshold else threshold.toIntOrNull() ?: draft.invoiceThreshold,
                    minimumInvoiceMinor = minorOf(minimum) ?: draft.minimumInvoiceMinor,
                    rewardPoints = reward.toLongOrNull() ?: draft.rewardPoints,
                    pointValueMinor = minorOf(pointValue) ?: draft.pointValueMinor,
                ))
            }) { Text(tr("حفظ برنامج الولاء")) }
        }
    }
}
