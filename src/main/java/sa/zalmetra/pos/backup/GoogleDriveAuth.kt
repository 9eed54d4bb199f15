/*
 * Turns Google Play services authorization results into a Drive access token for the appdata
 * scope. Results from silent, or from a resolution Intent via fromIntent, pass through token.
 * token raises DriveReauthorization whenever user interaction, the scope or a usable token is
 * missing.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GoogleDriveAuth(private val context: Context) {
    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/drive.appdata"
    }

    /**
     * Any status other than SUCCESS, such as missing or outdated Play services, gives false.
     */
    fun available(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            com.google.android.gms.common.ConnectionResult.SUCCESS

    suspend fun request(email: String? = null): AuthorizationResult {
        error("ربط Google Drive لم يُجهز لهذا الإصدار بعد")
    }

    /**
     * Never shows UI itself: a result that needs user consent becomes DriveReauthorization instead
     * of being returned.
     */
    suspend fun silent(email: String?): String {
        val result = request(email)
        if (result.hasResolution()) throw DriveReauthorization()
        return token(result)
    }

    /**
     * Reads the result carried back by the consent activity; a failed authorization surfaces as
     * ApiException.
     */
    @Throws(ApiException::class)
    fun fromIntent(intent: Intent): AuthorizationResult =
        Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(intent)

    fun token(result: AuthorizationResult): String {
        // Both conditions are needed: a result with no pending resolution can still lack the Drive
        // scope.
        if (result.hasResolution() || !result.grantedScopes.contains(SCOPE)) {
            throw DriveReauthorization()
        }
        // A null or blank token is treated the same as missing consent.
        return result.accessToken?.takeIf { it.isNotBlank() } ?: throw DriveReauthorization()
    }

    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
        addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        addOnCanceledListener { continuation.cancel() }
    }
}
