/*
 * The closing-report delivery pane: whether a report goes out when a shift closes, by Telegram
 * (bot token and chat id) or by e-mail, Telegram queries, a test message with the fields as typed,
 * and the reports still waiting to be sent with a retry button.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.tr

@Composable
internal fun ClosingReportPane(viewModel: PosViewModel) {
    val stored = viewModel.managementState.collectAsState().value.closingReportConfig
    val pending by viewModel.pendingReports.collectAsState()
    var config by remember(stored) { mutableStateOf(stored) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsSwitchRow(tr("إرسال تقرير الإقفال عند إغلاق المناوبة"), config.isEnabled, { config = config.copy(isEnabled = it) })
        SettingsActions {
            listOf("TELEGRAM" to "Telegram", "EMAIL" to "البريد الإلكتروني").forEach { (key, label) ->
                SettingsChoiceChip(selected = config.channel == key, onClick = { config = config.copy(channel = key) }) { Text(tr(label)) }
            }
        }
        if (config.channel == "TELEGRAM") {
            OutlinedTextField(
                config.telegramBotToken,
                { config = config.copy(telegramBotToken = it) },
                label = { Text(tr("رمز البوت")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(config.telegramChatId, { config = config.copy(telegramChatId = it) }, label = { Text(tr("معرّف المحادثة")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            SettingsSwitchRow(tr("استعلامات Telegram"), config.telegramQueriesEnabled, { config = config.copy(telegramQueriesEnabled = it) })
        } else {
            OutlinedTextField(config.emailAddress, { config = config.copy(emailAddress = it) }, label = { Text(tr("البريد الإلكتروني")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        SettingsActions {
            SettingsPrimaryButton(onClick = { viewModel.updateClosingReportConfig(config) }) { Text(tr("حفظ")) }
            SettingsOutlinedButton(onClick = { viewModel.testClosingReport(config) }) { Text(tr("إرسال رسالة اختبار")) }
        }
        Text(tr("تقارير بانتظار الإرسال: {0}", pending.size), style = MaterialTheme.typography.titleMedium)
        pending.forEach { report ->
            Text("${report.channel} • ${report.destination} • ${report.status}" + (report.error?.let { " • $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
        }
        SettingsOutlinedButton(onClick = viewModel::retryReports, enabled = pending.isNotEmpty()) { Text(tr("إعادة المحاولة")) }
    }
}
