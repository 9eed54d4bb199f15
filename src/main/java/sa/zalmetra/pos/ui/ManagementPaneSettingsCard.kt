/*
 * The printers pane: a list of printer cards with an add button, the printer editor, the delete
 * confirmation and the category routes dialog, all driven by state holders that the cards' action
 * buttons write. Renders one printer's card in the management pane: a bold name, a summary line of role label,
 * transport and address, and a line with paper width and template label, followed by the settings
 * actions row. The card reads only the printer itself. All the state holders are passed unchanged
 * to SettingsActionsContent together with the same printer, and that is where any edit, dialog,
 * delete or routing happens.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.printing.PrinterProfile
import sa.zalmetra.pos.printing.ProfileReceiptEncoder
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.localizedName
import sa.zalmetra.shared.tr

private val kitchenTemplates = setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE")

internal fun printerRoleLabel(role: String): String = tr(if (role == "CASHIER") "طابعة الكاشير" else "طابعة التحضير")

/** The Modern templates carry their own labels; the others are named here. */
internal fun printerTemplateLabel(templateId: String): String = ReceiptTemplates.label(templateId) ?: tr(
    when (templateId) {
        "TABLE" -> "جدول"
        "CAFE_DAILY" -> "الكوفي — رقم يومي"
        "COMPACT" -> "مختصر"
        "SIGNATURE" -> "التوقيع"
        "KITCHEN_BILINGUAL" -> "التحضير — عربي وإنجليزي"
        "KITCHEN_INLINE" -> "التحضير — سطر واحد"
        else -> "كلاسيكي"
    }
)

@Composable
internal fun PrintersPane(viewModel: PosViewModel) {
    val uiState = viewModel.managementState.collectAsState()
    val editingPrinter = remember { mutableStateOf<PrinterEntity?>(null) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val deletingPrinter = remember { mutableStateOf<PrinterEntity?>(null) }
    val routePrinterId = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SettingsPrimaryButton(onClick = { editingPrinter.value = null; dialog.value = "PRINTER" }) { Text(tr("إضافة طابعة")) }
        }
        if (uiState.value.printers.isEmpty()) item { Text(tr("لا توجد طابعات معرفة")) }
        items(uiState.value.printers, key = { it.id }) { printer ->
            Card(Modifier.fillMaxWidth()) {
                ManagementPaneSettingsCard(printer, viewModel, editingPrinter, dialog, uiState, deletingPrinter, routePrinterId)
            }
        }
    }
    if (dialog.value == "PRINTER") {
        PrinterEditorDialog(editingPrinter.value, close = { dialog.value = null; editingPrinter.value = null }) { edited ->
            viewModel.savePrinter(
                edited.id.ifBlank { null }, edited.name, edited.role, edited.transport, edited.address, edited.port,
                edited.paperWidthMm, edited.templateId, edited.showPreparationPrices, edited.profileId,
                edited.cutMode, edited.drawerMode, edited.autoOpenDrawer,
            )
            dialog.value = null
            editingPrinter.value = null
        }
    }
    deletingPrinter.value?.let { printer ->
        ScreenAlertDialog(
            onDismissRequest = { deletingPrinter.value = null },
            confirmButton = {
                SettingsOutlinedButton(onClick = { viewModel.deletePrinter(printer.id); deletingPrinter.value = null }, destructive = true) { Text(tr("حذف")) }
            },
            dismissButton = { TextButton(onClick = { deletingPrinter.value = null }) { Text(tr("إلغاء")) } },
            title = { Text(tr("حذف الطابعة {0}؟", printer.name)) },
        )
    }
    routePrinterId.value?.let { printerId ->
        val routed = uiState.value.printRoutes.filter { it.printerId == printerId && it.targetType == "CATEGORY" }.map { it.targetId }
        PrinterRoutesDialog(uiState.value.categories, routed, close = { routePrinterId.value = null }) {
            viewModel.setCategoryRoutes(printerId, it)
            routePrinterId.value = null
        }
    }
}

/** Edits a copy of the printer (a blank id for a new one) and hands it to save. */
@Composable
private fun PrinterEditorDialog(printer: PrinterEntity?, close: () -> Unit, save: (PrinterEntity) -> Unit) {
    var draft by remember { mutableStateOf(printer ?: PrinterEntity("", "", "CASHIER", "TCP", "")) }
    var port by remember { mutableStateOf(draft.port.toString()) }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = {
            SettingsPrimaryButton(onClick = { save(draft.copy(port = port.toIntOrNull() ?: 9100)) }) { Text(tr("حفظ")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(tr("إلغاء")) } },
        title = { Text(tr(if (printer == null) "إضافة طابعة" else "تعديل الطابعة")) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(draft.name, { draft = draft.copy(name = it) }, label = { Text(tr("اسم الطابعة")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text(tr("نوع الطابعة"))
                SettingsActions {
                    listOf("CASHIER", "KITCHEN").forEach { role ->
                        SettingsChoiceChip(selected = draft.role == role, onClick = {
                            draft = draft.copy(role = role, templateId = if (role == "CASHIER" && draft.templateId in kitchenTemplates) "CLASSIC" else draft.templateId)
                        }) { Text(printerRoleLabel(role)) }
                    }
                }
                Text(tr("طريقة الاتصال"))
                SettingsActions {
                    listOf("TCP" to "شبكة", "BLUETOOTH" to "بلوتوث", "USB" to "USB").forEach { (key, label) ->
                        SettingsChoiceChip(selected = draft.transport == key, onClick = { draft = draft.copy(transport = key) }) { Text(tr(label)) }
                    }
                }
                OutlinedTextField(draft.address, { draft = draft.copy(address = it) }, label = { Text(tr("العنوان")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (draft.transport == "TCP") {
                    OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) }, label = { Text(tr("المنفذ")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
                }
                Text(tr("عرض الورق"))
                SettingsActions {
                    listOf(58, 80).forEach { width ->
                        SettingsChoiceChip(selected = draft.paperWidthMm == width, onClick = { draft = draft.copy(paperWidthMm = width) }) { Text(tr("{0} مم", width)) }
                    }
                }
                Text(tr("نموذج الفاتورة"))
                SettingsActions {
                    ReceiptTemplates.ids.filter { draft.role != "CASHIER" || it !in kitchenTemplates }.forEach { id ->
                        SettingsChoiceChip(selected = draft.templateId == id, onClick = { draft = draft.copy(templateId = id) }) { Text(printerTemplateLabel(id)) }
                    }
                }
                Text(tr("ملف الطابعة"))
                SettingsActions {
                    PrinterProfile.entries.forEach { profile ->
                        SettingsChoiceChip(selected = draft.profileId == profile.id, onClick = { draft = draft.copy(profileId = profile.id) }) { Text(profile.label.ifBlank { profile.id }) }
                    }
                }
                Text(tr("القص"))
                SettingsActions {
                    ProfileReceiptEncoder.cutModes.forEach { mode ->
                        SettingsChoiceChip(selected = draft.cutMode == mode, onClick = { draft = draft.copy(cutMode = mode) }) { Text(ProfileReceiptEncoder.cutLabel(mode)) }
                    }
                }
                if (draft.role == "CASHIER") {
                    Text(tr("درج النقود"))
                    SettingsActions {
                        listOf("OFF" to "بدون درج", "PIN2" to "المنفذ 2", "PIN5" to "المنفذ 5").forEach { (key, label) ->
                            SettingsChoiceChip(selected = draft.drawerMode == key, onClick = { draft = draft.copy(drawerMode = key) }) { Text(tr(label)) }
                        }
                    }
                    if (draft.drawerMode != "OFF") PrinterCheckRow(tr("فتح الدرج تلقائيًا عند الدفع النقدي"), draft.autoOpenDrawer) { draft = draft.copy(autoOpenDrawer = it) }
                } else {
                    PrinterCheckRow(tr("إظهار الأسعار في ورقة التحضير"), draft.showPreparationPrices) { draft = draft.copy(showPreparationPrices = it) }
                }
            }
        },
    )
}

@Composable
private fun PrinterCheckRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { change(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = change)
        Text(label)
    }
}

/** Chooses the categories whose items this preparation printer prints. */
@Composable
private fun PrinterRoutesDialog(categories: List<CategoryEntity>, routed: List<String>, close: () -> Unit, save: (List<String>) -> Unit) {
    var chosen by remember { mutableStateOf(routed.toSet()) }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { SettingsPrimaryButton(onClick = { save(categories.map { it.id }.filter { it in chosen }) }) { Text(tr("حفظ")) } },
        dismissButton = { TextButton(onClick = close) { Text(tr("إلغاء")) } },
        title = { Text(tr("أقسام هذه الطابعة")) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                if (categories.isEmpty()) Text(tr("لا توجد أقسام"))
                categories.forEach { category ->
                    PrinterCheckRow(localizedName(category.nameAr, category.nameEn), category.id in chosen) { chosen = if (it) chosen + category.id else chosen - category.id }
                }
            }
        },
    )
}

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
            remember(viewModel, printer) {
                PrinterButtons(viewModel, printer, editingPrinter, dialog, uiState, deletingPrinter, routePrinterId)
            }()
        }
    }
}
