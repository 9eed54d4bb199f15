/*
 * Hands a single string straight to the view model's createInitialAdmin without suspending.
 */
package sa.zalmetra.pos.ui

private class PosAppCreateInitialAdmin(private val viewModel: PosViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.createInitialAdmin(p0)
    }
}
