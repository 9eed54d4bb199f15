/*
 * Stand-in for Google Play services' authorization API (see GoogleApiAvailability): with no Play
 * services, no authorization result can be had, so reading one fails.
 */
package com.google.android.gms.auth.api.identity

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException

class AuthorizationResult(
    val accessToken: String?,
    val grantedScopes: List<String>,
    private val resolution: Boolean,
) {
    fun hasResolution() = resolution
}

class AuthorizationClient internal constructor() {
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        throw ApiException("Google Play services are not available")
}

object Identity {
    fun getAuthorizationClient(context: Context) = AuthorizationClient()
}
