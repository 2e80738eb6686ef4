// Stand-in for Google Play services' fused location API (com.google.android.gms.location), which needs
// a Play services host that no machine here has. Only the members the app calls; it hands on to
// android.location.LocationManager, and its tasks are the real com.google.android.gms.tasks ones.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor() {
    var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    var numUpdates = Int.MAX_VALUE
    var interval = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY
        const val PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        @JvmStatic fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    private fun providers() = manager.getProviders(true)

    /** The newest last known fix of the enabled providers, or null. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /**
     * The token is never used here, so canceling it does not cancel the task, unlike the Play
     * services client, where a canceled token cancels the request.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val known = lastLocation
        if (!known.isSuccessful || known.result != null) return known
        val source = TaskCompletionSource<Location?>()
        requestLocationUpdates(LocationRequest.create().apply { this.priority = priority; numUpdates = 1 },
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    removeLocationUpdates(this)
                    source.trySetResult(locationResult.lastLocation)
                }
            }, Looper.getMainLooper())
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        var left = request.numUpdates
        val listener = LocationListener { location ->
            if (left-- > 0) callback.onLocationResult(LocationResult(listOf(location)))
            if (left <= 0) removeLocationUpdates(callback)
        }
        listeners[callback] = listener
        return try {
            providers().forEach { manager.requestLocationUpdates(it, request.interval, 0f, listener, looper) }
            Tasks.forResult(null)
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
