/*
 * Fetches an access token for the account without showing any prompt, then gives that token to a
 * Drive client.
 */
package sa.zalmetra.pos.backup

import android.content.Context

/** Build an authorised [DriveBackupApi] without UI, for background work. */
internal suspend fun googleDriveSilentApi(context: Context, email: String): DriveBackupApi {
    val token = GoogleDriveAuth(context).silent(email)
    return GoogleDriveApi(token)
}
