/*
 * Suspends on the view model's recoveryRequest for one string and returns its string result.
 */
package sa.zalmetra.pos.ui

private class PosAppRecoveryRequest(private val viewModel: PosViewModel) :
    suspend (String) -> String {
    override suspend fun invoke(p0: String): String = viewModel.recoveryRequest(p0)
}
