/*
 * Suspends the calling coroutine until the given drawer state finishes closing.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
