/*
 * Runs the view model's logout when invoked as a no-argument callback.
 */
package sa.zalmetra.pos.ui

private class PosAppLogout(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
