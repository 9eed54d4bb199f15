/*
 * Click handler that asks the view model to test this printer, identified by id.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PrinterEntity

internal class TestPrinterAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.testPrinter(printer.id)
    }
}
