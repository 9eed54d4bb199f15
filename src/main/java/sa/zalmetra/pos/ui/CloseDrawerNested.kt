/*
 * Closes the given drawer and suspends, so it must run in a coroutine.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerNested(drawerState: DrawerState) {
    drawerState.close()
}
