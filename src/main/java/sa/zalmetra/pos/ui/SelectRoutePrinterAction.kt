/*
 * Click handler that selects this printer for route editing by storing its id in shared state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.PrinterEntity

internal class SelectRoutePrinterAction(
    private val printer: PrinterEntity,
    private val routePrinterId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        routePrinterId.value = printer.id
    }
}
