/*
 * Asks fetchLocation for the device position and stores the outcome in three states the caller
 * owns: latitude text, longitude text and a fetched flag. On success the coordinates are formatted
 * before they are stored. On failure both become "0.0" and a short toast is shown. The small
 * setters and getters only write or read each state's value.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.Locale

fun loadLocation(
    context: Context,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    isLocationFetched: MutableState<Boolean>
) {
    // Coordinates are kept to eight decimal places with a point whatever the device's locale, e.g.
    // 12.3456789012 becomes "12.34567890".
    fetchLocation(
        context = context,
        onSuccess = { lat, lon ->
            setLatitude(latitude, String.format(Locale.US, "%.8f", lat))
            setLongitude(longitude, String.format(Locale.US, "%.8f", lon))
            setLocationFetched(isLocationFetched, true)
            Log.d(
                "SignupScreen",
                "Location acquired: lat=${getLatitude(latitude)}, lon=${getLongitude(longitude)}"
            )
        },
        onFailure = {
            // Fall back to zero coordinates so the form can still proceed
            setLatitude(latitude, "0.0")
            setLongitude(longitude, "0.0")
            setLocationFetched(isLocationFetched, true)
            Toast.makeText(context, "Failed to get location", Toast.LENGTH_SHORT).show()
            Log.w("SignupScreen", "Failed to get location")
        }
    )
}

fun setLatitude(latitude: MutableState<String>, value: String) { latitude.value = value }

fun setLongitude(longitude: MutableState<String>, value: String) { longitude.value = value }

/**
 * Both the success path and the failure path set this to true, so it marks that the request
 * finished, not that real coordinates arrived.
 */
fun setLocationFetched(isLocationFetched: MutableState<Boolean>, value: Boolean) { isLocationFetched.value = value }

/**
 * The success log reads the stored strings back through these getters, so it shows the
 * eight-decimal text rather than the raw doubles.
 */
fun getLatitude(latitude: MutableState<String>) = latitude.value

fun getLongitude(longitude: MutableState<String>) = longitude.value
