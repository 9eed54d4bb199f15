/*
 * Holds one drawer entry's key, title, icon and optional permission, private to this file.
 */
package sa.zalmetra.pos.ui

import androidx.compose.ui.graphics.vector.ImageVector
import sa.zalmetra.pos.security.AppPermission

private data class DrawerDestination(
    val key: String,
    val title: String,
    val permission: AppPermission?,
    val icon: ImageVector
)
