/*
 * Sends the user to the app's store listing and reports whether the package declares the
 * install-packages permission. Both helpers swallow failures rather than throwing.
 */
package sa.zalmetra.shared

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object DistributionUpdates {
    // Opens the Play Store app, falling back to the web listing when no store app handles it.
    fun openStore(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
        }.onFailure {
            // A failure in the web fallback is dropped as well, so openStore never throws to its
            // caller.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
                )
            }
        }
    }

    /**
     * Reads the requested permissions from the manifest. A lookup failure or an empty list yields
     * false.
     */
    fun localInstallerAllowed(context: Context): Boolean = runCatching {
        context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            .orEmpty()
            .contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)
    }.getOrDefault(false)
}
