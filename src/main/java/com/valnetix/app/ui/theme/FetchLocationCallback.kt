/*
 * Passes the first location result from a fused location client to one of two callbacks. When the
 * result has a last location, its latitude and longitude go to the success callback; when it has
 * none, the failure callback runs instead.
 */
package com.valnetix.app.ui.theme

import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

// Handles a single location result, then unsubscribes from further updates
class FetchLocationCallback(
    private val onSuccess: (Double, Double) -> Unit,
    private val onFailure: () -> Unit,
    private val fusedLocationClient: FusedLocationProviderClient
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        val location = locationResult.lastLocation
        if (location != null) {
            onSuccess(location.latitude, location.longitude)
            Log.d(
                "SignupScreen",
                "Location received: lat=${location.latitude}, lon=${location.longitude}"
            )
        } else {
            onFailure()
            Log.w("SignupScreen", "Location result is null")
        }
        // This runs on both branches and only after the chosen callback, so updates stop once one
        // result has been handled.
        fusedLocationClient.removeLocationUpdates(this)
    }
}
