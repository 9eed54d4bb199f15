/*
 * Persists the switched user to the saved session; does nothing when none exists.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.UserEntity

private fun PosViewModel.saveSwitchedUser(user: UserEntity) {
    savedSession?.save(user)
}
