/*
 * Stand-in for Google Play services' asynchronous result (see GoogleApiAvailability); nothing here
 * produces one.
 */
package com.google.android.gms.tasks

abstract class Task<T> {
    abstract fun addOnSuccessListener(listener: (T) -> Unit): Task<T>
    abstract fun addOnFailureListener(listener: (Exception) -> Unit): Task<T>
    abstract fun addOnCanceledListener(listener: () -> Unit): Task<T>
}
