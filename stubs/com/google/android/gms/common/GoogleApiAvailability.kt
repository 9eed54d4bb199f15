/*
 * Stand-in for Google Play services, which no registry here serves: this device has no Play
 * services, so availability answers SERVICE_MISSING and cloud linking stays unavailable.
 */
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SERVICE_MISSING

    companion object {
        fun getInstance() = GoogleApiAvailability()
    }
}

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
