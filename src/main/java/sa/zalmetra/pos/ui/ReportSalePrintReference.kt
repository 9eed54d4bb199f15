/*
 * Wraps a PosViewModel as a function value that forwards each print Result to reportSalePrint.
 */
package sa.zalmetra.pos.ui

internal class ReportSalePrintReference(private val receiver: PosViewModel) :
    (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) { receiver.reportSalePrint(result) }
}
