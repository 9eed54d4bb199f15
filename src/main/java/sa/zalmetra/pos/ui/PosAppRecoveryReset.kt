/*
 * Passes three strings, in the order received, to the view model's suspending recoveryReset and
 * completes when it does.
 */
package sa.zalmetra.pos.ui

private class PosAppRecoveryReset(private val viewModel: PosViewModel) :
    suspend (String, String, String) -> Unit {
    override suspend fun invoke(p0: String, p1: String, p2: String) {
        // Adapted reference: the result of recoveryReset is discarded.
        viewModel.recoveryReset(p0, p1, p2)
    }
}
