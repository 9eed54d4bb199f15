/*
 * Saves the logged-in user to savedSession, and does nothing when savedSession is null.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.UserEntity

internal fun saveLoggedInUser(model: PosViewModel, user: UserEntity) {
    model.savedSession?.save(user)
}
