/*
 * Forwards each new query string straight to the view model's setQuery.
 */
package sa.zalmetra.pos.ui

private class PosAppSetQuery(private val viewModel: PosViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.setQuery(p0)
    }
}
