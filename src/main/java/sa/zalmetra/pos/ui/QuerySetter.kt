/*
 * Passes search text straight to viewModel.setQuery as a plain function object.
 */
package sa.zalmetra.pos.ui

internal class QuerySetter(
    private val viewModel: PosViewModel
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.setQuery(it)
    }
}
