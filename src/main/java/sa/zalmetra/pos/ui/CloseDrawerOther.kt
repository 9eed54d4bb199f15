/*
 * Closes the given drawer, suspending the caller until the close completes.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerOther(drawerState: DrawerState) {
    drawerState.close()
}
