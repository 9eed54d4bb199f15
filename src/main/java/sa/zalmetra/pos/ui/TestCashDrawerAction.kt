/*
 * Click handler that asks the view model to test this printer's cash drawer, by printer id.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PrinterEntity

internal class TestCashDrawerAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.testCashDrawer(printer.id)
    }
}
