/*
 * Maps a nullable user stream to true whenever a user is present.
 */
package sa.zalmetra.pos.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import sa.zalmetra.pos.data.UserEntity

private fun Flow<UserEntity?>.userPresence() = map { it != null }
