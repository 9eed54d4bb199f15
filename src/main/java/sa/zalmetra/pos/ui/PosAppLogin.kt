/*
 * Forwards a username and password pair, unchanged and in order, to the view model's login.
 */
package sa.zalmetra.pos.ui

private class PosAppLogin(private val viewModel: PosViewModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) {
        viewModel.login(username, password)
    }
}
