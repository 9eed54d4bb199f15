/*
 * Moves the database lookup onto Dispatchers.IO so that a caller on the main thread can await it
 * without blocking.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.UserEntity

internal class UserLookupFunction(private val appContainer: AppContainer) {
    suspend fun lookup(id: String): UserEntity? = withContext(Dispatchers.IO) {
        UserLookup(appContainer, id).find()
    }
}
