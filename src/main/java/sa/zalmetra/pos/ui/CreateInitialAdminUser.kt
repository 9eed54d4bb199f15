/*
 * Creates the first admin user with the given password through the operations layer.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.UserEntity

private suspend fun PosViewModel.createInitialAdminUser(password: CharArray): UserEntity =
    operations.createInitialAdmin(password)
