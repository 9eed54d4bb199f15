/*
 * Renders one printer's card in the management pane: a bold name, a summary line of role label,
 * transport and address, and a line with paper width and template label, followed by the settings
 * actions row. The card reads only the printer itself. All the state holders are passed unchanged
 * to SettingsActionsContent together with the same printer, and that is where any edit, dialog,
 * delete or routing happens.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

@Composable
private fun ColumnScope.ManagementPaneSettingsCard(
    printer: PrinterEntity,
    viewModel: PosViewModel,
    editingPrinter: MutableState<PrinterEntity?>,
    dialog: MutableState<String?>,
    uiState: State<ManagementUiState>,
    deletingPrinter: MutableState<PrinterEntity?>,
    routePrinterId: MutableState<String?>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column {
            Text(printer.name, fontWeight = FontWeight.Bold)
            // The port is appended only when transport equals "TCP" exactly, case included. For
            // example, port 9100 adds ":9100" after the address, and any other transport shows the
            // address alone.
            Text(
                printerRoleLabel(printer.role) + " • " + printer.transport + " • " + printer.address + (if (printer.transport == "TCP") ":" + printer.port else ""),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                tr("{0} مم • {1}", printer.paperWidthMm, printerTemplateLabel(printer.templateId)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
        SettingsActions {
            SettingsActionsContent(
                viewModel, printer, editingPrinter, dialog, uiState, deletingPrinter, routePrinterId
            )
        }
    }
}
