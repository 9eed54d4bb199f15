/*
 * Shift reports and closing differences: the shifts with their expected and counted cash, opening
 * or closing the user's own shift (QuickShiftDialog), and the closing differences waiting for an
 * admin's settlement, with their history. Approving a difference picks its treatment and account
 * and a reason, reviews them and approves through approveShiftVariance.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import sa.zalmetra.pos.data.ShiftVarianceRow
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds in the device's default zone with Latin digits.
 */
private fun shiftTime(value: Long) = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(value))

/**
 * Any channel other than "CASH" or "CARD" is labelled as a transfer.
 */
private fun channelLabel(channel: String) = when (channel) {
    "CASH" -> tr("النقد")
    "CARD" -> tr("الشبكة")
    else -> tr("التحويل")
}

/**
 * Lists recent shifts and lets the user open or close their own shift. Below them, it switches
 * between pending closing differences and approved settlements. Tapping a pending row puts it in
 * selected, which shows ShiftVarianceApproval until that dialog calls close.
 */
@Composable
internal fun ShiftVariancePane(viewModel: PosViewModel, state: ManagementUiState) {
    val pending by viewModel.pendingShiftVariances.collectAsStateWithLifecycle()
    val history by viewModel.shiftVarianceHistory.collectAsStateWithLifecycle()
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    // Either "PENDING" or "HISTORY"; it picks which list is drawn.
    var tab by remember { mutableStateOf("PENDING") }
    val selected = remember { mutableStateOf<ShiftVarianceRow?>(null) }
    var shiftDialog by remember { mutableStateOf(false) }
    // The user's open shift, if any. Its presence decides whether the button and the dialog close
    // a shift or open one.
    val own = state.shifts.firstOrNull { it.status == "OPEN" && it.userId == user?.id }
    // Maps of id to display name. Unknown ids give null, which shows as empty text or is dropped
    // by listOfNotNull.
    val users = state.users.associate { it.id to it.displayName }
    val accounts = state.accounts.associate { it.id to it.name }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { SettingsPrimaryButton({ shiftDialog = true }) { Text(if (own == null) tr("فتح المناوبة") else tr("إغلاق المناوبة")) } }
        // At most the first 30 shifts, in the order state.shifts holds them.
        items(state.shifts.take(30), key = { it.id }) { shift ->
            Column(Modifier.fillMaxWidth()) {
                Text(tr("مناوبة {0} • {1}", shift.number, users[shift.userId].orEmpty()), style = MaterialTheme.typography.titleSmall)
                // An open shift shows an open marker in place of the cash figures; the closing
                // time appears only once it is set.
                Text(listOfNotNull(shiftTime(shift.openedAtUtc), shift.closedAtUtc?.let(::shiftTime), if (shift.status == "OPEN") tr("مفتوحة") else tr("المتوقع {0} • المعدود {1} • الفرق {2}", Money(shift.expectedCashMinor).format(), Money(shift.actualCashMinor).format(), Money(shift.differenceMinor).format())).joinToString(" • "))
            }
        }
        item { Text(tr("تسويات فروق الإقفال"), style = MaterialTheme.typography.titleMedium) }
        item {
            SettingsActions {
                SelectionChip(tab == "PENDING", { tab = "PENDING" }, { Text(tr("بانتظار المراجعة")) })
                SelectionChip(tab == "HISTORY", { tab = "HISTORY" }, { Text(tr("السجل")) })
            }
        }
        if (tab == "PENDING") {
            if (pending.isEmpty()) item { Text(tr("لا توجد فروق معلّقة")) }
            // The key concatenates shiftId and channel, so each shift contributes at most one
            // keyed row per channel.
            items(pending, key = { it.shiftId + it.channel }) { row ->
                OutlinedCard({ selected.value = row }, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(tr("مناوبة {0} • {1}", row.shiftNumber, channelLabel(row.channel)), style = MaterialTheme.typography.titleSmall)
                        Text(tr("المتوقع {0} • الفعلي {1} • الفرق {2}", Money(row.expectedMinor).format(), Money(row.actualMinor).format(), Money(row.differenceMinor).format()))
                        Text(shiftTime(row.closedAtUtc), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else {
            if (history.isEmpty()) item { Text(tr("لا توجد تسويات معتمدة")) }
            items(history, key = { it.id }) { row ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(tr("سند {0} • {1} • {2}", row.voucherNumber, channelLabel(row.channel), Money(row.differenceMinor).format()), style = MaterialTheme.typography.titleSmall)
                        // Unknown account or user names and a null reason are dropped before
                        // joining.
                        Text(listOfNotNull(accounts[row.accountId], users[row.approvedBy], shiftTime(row.approvedAtUtc), row.reason).joinToString(" • "))
                    }
                }
            }
        }
    }
    // The account name comes from the loaded accounts. A null name disables approval inside the
    // dialog.
    selected.value?.let { row -> ShiftVarianceApproval(viewModel, row, accounts[row.accountId]) { selected.value = null } }
    // The Boolean tells the dialog whether it closes a shift. The callback opens a new shift with
    // the amount or closes own, and the dialog is dismissed right after the request, without
    // waiting for its outcome.
    if (shiftDialog) QuickShiftDialog(own != null, { shiftDialog = false }) { amount, note ->
        if (own == null) viewModel.openShift(amount) else viewModel.closeShift(amount, note, own.actualCardMinor ?: 0, own.actualTransferMinor ?: 0, false)
        shiftDialog = false
    }
}

/**
 * Two steps, edit then review: the review page repeats the chosen treatment and reason, and only
 * its button calls approveShiftVariance.
 */
@Composable
private fun ShiftVarianceApproval(viewModel: PosViewModel, row: ShiftVarianceRow, account: String?, close: () -> Unit) {
    // Code and label pairs. The first code is the default treatment, and the code is what
    // approveShiftVariance receives.
    val treatments = listOf("ADJUST_BALANCE" to tr("تسوية الرصيد"), "RECOVERED" to tr("تم استرداد الفرق"), "COUNT_ERROR" to tr("خطأ في العد"))
    var treatment by remember { mutableStateOf("ADJUST_BALANCE") }
    var reason by remember { mutableStateOf("") }
    var reviewing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    ScreenAlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            if (!reviewing) SettingsPrimaryButton({ reviewing = true }, enabled = account != null && reason.trim().length >= 3) { Text(tr("مراجعة الاعتماد")) }
            else SettingsPrimaryButton({
                busy = true
                // busy is cleared on either outcome. An approval closes the dialog, while a
                // refusal returns to the edit step with the inputs kept.
                viewModel.approveShiftVariance(row.shiftId, row.channel, treatment, row.accountId, reason.trim()) { approved -> busy = false; if (approved) close() else reviewing = false }
            }, enabled = !busy) { Text(tr("اعتماد سند التسوية")) }
        },
        dismissButton = {
            if (!reviewing) TextButton(close) { Text(tr("إلغاء")) } else TextButton({ reviewing = false }, enabled = !busy) { Text(tr("رجوع")) }
        },
        title = { Text(tr("اعتماد سند التسوية")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("مناوبة {0} • {1} • الفرق {2}", row.shiftNumber, channelLabel(row.channel), Money(row.differenceMinor).format()))
                if (account == null) Text(tr("الحساب المالي غير متاح؛ راجع الحسابات أولًا"), color = MaterialTheme.colorScheme.error) else Text(tr("الحساب: {0}", account))
                if (!reviewing) {
                    SettingsActions { treatments.forEach { (value, label) -> SelectionChip(treatment == value, { treatment = value }, { Text(label) }) } }
                    // The reason is capped at 1000 characters; it is sent trimmed.
                    OutlinedTextField(reason, { reason = it.take(1000) }, label = { Text(tr("سبب التسوية ونتيجة المراجعة")) })
                } else {
                    // treatment is always one of the listed codes, so first() finds a match.
                    Text(tr("الطريقة: {0}", treatments.first { it.first == treatment }.second))
                    Text(tr("السبب: {0}", reason.trim()))
                }
            }
        },
    )
}
