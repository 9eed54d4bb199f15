/*
 * Single-use wrapper that fetches the user with a fixed id from the database's security DAO.
 */
package sa.zalmetra.pos

import sa.zalmetra.pos.data.UserEntity

internal class UserLookup(private val appContainer: AppContainer, private val id: String) {
    suspend fun find(): UserEntity? = appContainer.database.securityDao().findUserById(id)
}
