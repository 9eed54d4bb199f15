/*
 * Opens the drawer if it is closed and closes it otherwise, suspending until that finishes.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.DrawerState

private suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
