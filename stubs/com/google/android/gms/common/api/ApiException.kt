/*
 * Stand-in for Google Play services' failure of an API call (see GoogleApiAvailability).
 */
package com.google.android.gms.common.api

class ApiException(message: String) : Exception(message)
