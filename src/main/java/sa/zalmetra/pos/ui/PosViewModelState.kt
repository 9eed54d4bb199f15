/*
 * Returns a copy of the UI state with only hasUser replaced.
 */
package sa.zalmetra.pos.ui

private fun PosUiState.withHasUser(hasUser: Boolean) = copy(hasUser = hasUser)
