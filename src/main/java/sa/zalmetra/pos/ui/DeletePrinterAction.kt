/*
 * Click handler that marks this printer as pending deletion in shared state; it deletes nothing
 * itself.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.PrinterEntity

internal class DeletePrinterAction(
    private val printer: PrinterEntity,
    private val deletingPrinter: MutableState<PrinterEntity?>,
) : () -> Unit {
    override fun invoke() {
        deletingPrinter.value = printer
    }
}
