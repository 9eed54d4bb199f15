/*
 * Authenticates by identity and password, passing the password to operations as a new char array.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.UserEntity

internal suspend fun authenticateUser(
    model: PosViewModel,
    identity: String,
    password: String,
): UserEntity = model.operations.authenticate(identity, password.toCharArray())
