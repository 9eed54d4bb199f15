/*
 * The invoice templates pane: for each printer, the template it prints with, chosen from the
 * templates its role may use, and a preview of the latest sale rendered with the chosen template.
 * The choices are saved together.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.shared.tr

@Composable
internal fun InvoiceTemplatesPane(viewModel: PosViewModel) {
    val state by viewModel.managementState.collectAsState()
    var selections by remember(state.printers) { mutableStateOf(state.printers.associate { it.id to it.templateId }) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SettingsPrimaryButton(
                onClick = { viewModel.savePrinterTemplates(selections) },
                enabled = state.printers.isNotEmpty(),
            ) { Text(tr("حفظ نماذج الفواتير")) }
        }
        if (state.printers.isEmpty()) item { Text(tr("أضف طابعة أولًا من صفحة الطابعات")) }
        items(state.printers, key = { it.id }) { printer ->
            val template = selections[printer.id] ?: printer.templateId
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(printer.name, fontWeight = FontWeight.Bold)
                    Text(printerRoleLabel(printer.role), style = MaterialTheme.typography.bodySmall)
                    SettingsActions {
                        ReceiptTemplates.ids
                            .filter { printer.role != "CASHIER" || it !in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE") }
                            .forEach { id ->
                                SettingsChoiceChip(selected = template == id, onClick = { selections = selections + (printer.id to id) }) {
                                    Text(printerTemplateLabel(id))
                                }
                            }
                    }
                    ReceiptRenderedPreview(template, state, state.sales.firstOrNull(), full = false)
                }
            }
        }
    }
}
