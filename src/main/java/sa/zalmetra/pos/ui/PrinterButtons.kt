/*
 * Renders the action buttons for one printer, choosing which ones appear from the printer's role
 * and drawer mode. Each button runs a small callable object that either calls the view model or
 * writes to state holders owned by the caller, so dialogs and selections are driven through those
 * holders.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import sa.zalmetra.pos.data.PrinterEntity

internal class PrinterButtons(
    private val viewModel: PosViewModel,
    private val printer: PrinterEntity,
    private val editingPrinter: MutableState<PrinterEntity?>,
    private val dialog: MutableState<String?>,
    private val uiState: State<ManagementUiState>,
    private val deletingPrinter: MutableState<PrinterEntity?>,
    private val routePrinterId: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
                    // Remembered per view model and printer, so recomposition reuses the same
                    // action unless either one changes.
                    val testPrinter = remember(viewModel, printer) { TestPrinterAction(viewModel, printer) }
                    SettingsOutlinedButton(testPrinter) {
                        Text("اختبار")
                    }
                    // The drawer test only applies to cashier printers with a drawer configured
                    if (printer.role == "CASHIER" && printer.drawerMode != "OFF") {
                        val testCashDrawer = remember(viewModel, printer) { TestCashDrawerAction(viewModel, printer) }
                        SettingsOutlinedButton(testCashDrawer) {
                            Text("صندوق")
                        }
                    }
                    // Keyed only on printer, so a different editingPrinter or dialog holder passed
                    // in is not picked up until the printer changes.
                    val openEditor = remember(printer) { OpenPrinterEditorAction(printer, editingPrinter, dialog) }
                    SettingsOutlinedButton(openEditor) {
                        Text("تعديل")
                    }
                    // Reading uiState.value here makes this composable recompose whenever the
                    // management state changes.
                    PrinterAppearanceButton(printer, uiState.value, viewModel)
                    val deleteAction = remember(printer) { DeletePrinterAction(printer, deletingPrinter) }
                    SettingsOutlinedButton(
                        deleteAction,
                        destructive = true,
                    ) {
                        Text("حذف")
                    }
                    // Cashier printers never get the routes button, while only cashier printers
                    // can show the drawer test.
                    if (printer.role != "CASHIER") {
                        val selectRoute = remember(printer) { SelectRoutePrinterAction(printer, routePrinterId) }
                        SettingsOutlinedButton(selectRoute) {
                            Text("مسارات")
                        }
                    }
    }
}
