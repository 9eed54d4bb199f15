/*
 * Click handler that opens the printer dialog by storing the printer to edit and then setting the
 * shared dialog key.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.PrinterEntity

internal class OpenPrinterEditorAction(
    private val printer: PrinterEntity,
    private val editingPrinter: MutableState<PrinterEntity?>,
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
        dialog.value = "PRINTER"
    }
}
