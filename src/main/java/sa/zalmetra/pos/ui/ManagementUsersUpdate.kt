/*
 * Returns a copy of the management state whose user list is replaced by the given one.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.UserEntity

private class ManagementUsersUpdate : suspend (ManagementUiState, List<UserEntity>) -> ManagementUiState {
    override suspend fun invoke(
        state: ManagementUiState,
        users: List<UserEntity>
    ): ManagementUiState = state.copy(users = users)
}
