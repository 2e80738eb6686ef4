/*
 * Shows a list of users as pins on an osmdroid map and rebuilds all of those pins on each
 * updateMarkers call. Users are filtered on a two-thread pool, then every overlay change is posted
 * to the main thread, where old pins are cleared and either one pin per user or grouped cluster
 * pins are added. Pins are tracked in markerCache and clusterMarkers so clearMarkers and cleanup
 * can find and remove them. A pin's info window actions read the callbacks map when they fire, so
 * they run whatever the latest update registered for that user. cleanup ends the manager.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.valnetix.app.R
import com.valnetix.app.UserInfoWindow
import com.valnetix.app.network.User

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlin.math.sqrt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MarkerManager(private val context: Context, mapView: MapView?) {

    /**
     * Held weakly so this manager does not keep the MapView alive; once the view is collected,
     * queued updates find null and do nothing.
     */
    private var mapViewRef = WeakReference(mapView)
    /**
     * Keyed by user id and holds only single-user pins; clearMarkers and the pin click handler go
     * through it.
     */
    private val markerCache = ConcurrentHashMap<Int, Marker>()
    /**
     * Cluster pins have no user id, so they are kept in a separate list for removal.
     */
    private val clusterMarkers = mutableListOf<Marker>()
    /**
     * After cleanup calls shutdownNow, this pool rejects new tasks, so updateMarkers must not be
     * called again.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val userCacheManager = UserCacheManager.getInstance(context)

    /**
     * Screen distance in pixels below which a user joins an existing cluster.
     */
    private val clusterDistance = 50.0
    /**
     * Clustering is chosen only when the map zoom is below this value, so at 0.0 only a negative
     * zoom level picks clusters.
     */
    private var minZoomForClustering = 0.0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Per user id, the video and chat callbacks from the latest updateMarkers call.
     */
    private val callbacks = ConcurrentHashMap<Int, Pair<(String) -> Unit, (User) -> Unit>>()

    fun updateMapView(mapView: MapView?) {
        mapViewRef = WeakReference(mapView)
        Log.d("MarkerManager", "MapView updated: ${mapView != null}")
    }

    fun updateMarkers(
        users: List<User>,
        onVideoPlayRequested: (String) -> Unit,
        onChatRequested: (User) -> Unit
    ) {
        // Replaced right away on the calling thread, so pins built by an earlier update already
        // use the new callbacks, and users missing from the new list get none.
        callbacks.clear()
        users.forEach { user ->
            callbacks[user.id] = Pair(onVideoPlayRequested, onChatRequested)
        }

        executor.execute {
            // Read on the worker thread; if the map is gone, the update is dropped.
            val mapView = mapViewRef.get() ?: return@execute

            // Keeps users with a non-negative id, a name without "test" in any case, numeric
            // latitude and longitude, and a non-empty gender.
            val validUsers = users.filter { user ->
                user.id >= 0 &&
                        user.name != null &&
                        !user.name.lowercase().contains("test") &&
                        user.latitude?.toDoubleOrNull() != null &&
                        user.longitude?.toDoubleOrNull() != null &&
                        !user.gender.isNullOrEmpty()
            }

            // All overlay work runs on the main thread, and the clear and the re-add happen in the
            // same posted task.
            mainHandler.post {
                try {
                    // Old pins go first so that a rebuild never leaves two pins for one user.
                    clearMarkers(mapView)

                    if (mapView.zoomLevelDouble < minZoomForClustering) {
                        addClusteredMarkers(validUsers, mapView)
                    } else {
                        addIndividualMarkers(validUsers, mapView)
                    }

                    if (mapView.isAttachedToWindow) {
                        mapView.invalidate()
                    }
                } catch (e: Exception) {
                    Log.e("MarkerManager", "Error updating markers: ${e.message}")
                }
            }
        }
    }

    /**
     * Removes every pin this manager has added, closing any open info window first, then empties
     * both tracking collections.
     */
    fun clearMarkers(mapView: MapView) {
        // If called off the main thread, it reposts itself to the main thread and returns right
        // away, before the pins are removed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { clearMarkers(mapView) }
            return
        }

        try {
            markerCache.values.forEach { marker ->
                if (marker.isInfoWindowShown) {
                    marker.closeInfoWindow()
                }
                mapView.overlays.remove(marker)
            }

            clusterMarkers.forEach { marker ->
                if (marker.isInfoWindowShown) {
                    marker.closeInfoWindow()
                }
                mapView.overlays.remove(marker)
            }

            markerCache.clear()
            clusterMarkers.clear()
        } catch (e: Exception) {
            Log.e("MarkerManager", "Clear error: ${e.message}")
        }
    }

    /**
     * Returns the on-screen distance between two points under the current projection. Example:
     * offsets of 30 px and 40 px give 50.0, which is not below clusterDistance.
     */
    private fun getPixelDistance(mapView: MapView, p1: GeoPoint, p2: GeoPoint): Double {
        return try {
            // A missing projection or any error gives Double.MAX_VALUE, so that point starts its
            // own cluster instead of joining one.
            val proj = mapView.projection ?: return Double.MAX_VALUE
            val pixel1 = Point()
            proj.toPixels(p1, pixel1)
            val pixel2 = Point()
            proj.toPixels(p2, pixel2)
            val dx = (pixel2.x - pixel1.x).toDouble()
            val dy = (pixel2.y - pixel1.y).toDouble()
            sqrt(dx * dx + dy * dy)
        } catch (e: Exception) {
            Double.MAX_VALUE
        }
    }

    private fun addIndividualMarkers(users: List<User>, mapView: MapView?) {
        // Called both for the full user list and for single-user clusters, so the detached check
        // guards both paths.
        if (mapView == null || !mapView.isAttachedToWindow) return

        users.forEach { user ->
            val lat = user.latitude?.toDoubleOrNull()
            val lon = user.longitude?.toDoubleOrNull()

            // Coordinates outside the valid latitude and longitude ranges are skipped and get no
            // pin.
            if (lat != null && lon != null && isValidLocation(lat, lon)) {
                createMarker(user, mapView)?.let { marker ->
                    markerCache[user.id] = marker
                    mapView.overlays.add(marker)
                }
            }
        }
    }

    private fun addClusteredMarkers(users: List<User>, mapView: MapView) {
        // Keyed by the first member's position; insertion order decides which cluster a later user
        // is tested against first.
        val clusters = linkedMapOf<GeoPoint, MutableList<User>>()

        users.forEach { user ->
            val lat = user.latitude?.toDoubleOrNull() ?: return@forEach
            val lon = user.longitude?.toDoubleOrNull() ?: return@forEach
            val position = GeoPoint(lat, lon)

            // Join the first cluster whose center is close enough on screen
            var added = false
            // The center never moves as users join, so the distance is always measured from the
            // first member.
            for ((center, clusterUsers) in clusters) {
                if (getPixelDistance(mapView, position, center) < clusterDistance) {
                    clusterUsers.add(user)
                    added = true
                    break
                }
            }

            if (!added) {
                // No nearby cluster was found, so this user's position becomes a new center.
                clusters[position] = mutableListOf(user)
            }
        }

        clusters.forEach { (center, clusterUsers) ->
            if (clusterUsers.size == 1) {
                // A cluster of one is shown as a normal user pin and is tracked in markerCache.
                addIndividualMarkers(clusterUsers, mapView)
            } else {
                // The pin sits at the first member's position, not at an average of the members.
                val marker = createClusterMarker(clusterUsers.size, center, mapView)
                clusterMarkers.add(marker)
                mapView.overlays.add(marker)
            }
        }
    }

    /**
     * Returns null when the map is not attached, and the caller then adds nothing for that user.
     */
    private fun createMarker(user: User, mapView: MapView): Marker? {
        if (!mapView.isAttachedToWindow) return null

        return Marker(mapView).apply {
            // The 0.0 fallbacks are not reached for filtered users, because both values were
            // already parsed.
            position = GeoPoint(
                user.latitude?.toDoubleOrNull() ?: 0.0,
                user.longitude?.toDoubleOrNull() ?: 0.0
            )
            // Horizontally centered, with the icon's top edge at the point.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP)

            // Gender is matched in lower case after trimming; a null gender becomes "other".
            val gender = user.gender?.lowercase()?.trim() ?: "other"
            icon = getGenderIcon(gender)

            // Each action looks up callbacks by user id when it fires, not when the pin is built.
            infoWindow = UserInfoWindow(
                user, mapView, context, this,
                { videoId ->
                    // Find the registered callback for this specific marker
                    val callback = callbacks[user.id]
                    callback?.first?.invoke(videoId)
                },
                { userId ->
                    val callback = callbacks[user.id]
                    callback?.second?.invoke(user)
                }
            )

            // The click stores the user in the cache before the info window opens.
            setOnMarkerClickListener { marker, _ ->
                // Cache the user when marker is clicked
                userCacheManager.putUser(user)


                // Opening one pin's window closes every other window in markerCache; clicking a
                // pin whose window is already open changes nothing.
                if (!marker.isInfoWindowShown) {
                    markerCache.values.forEach { m ->
                        if (m != marker) m.closeInfoWindow()
                    }
                    marker.showInfoWindow()
                    mapView.controller.animateTo(marker.position)
                }
                // Returning true marks the click as handled.
                true
            }
        }
    }

    private fun createClusterMarker(count: Int, center: GeoPoint, mapView: MapView): Marker {
        return Marker(mapView).apply {
            position = center
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            icon = getClusterIcon(count)
            title = "$count users"
            // A click centers the map on the cluster and zooms in one level, so the members may
            // spread apart on the next rebuild.
            setOnMarkerClickListener { _, _ ->
                mapView.controller.animateTo(center)
                mapView.controller.setZoom(mapView.zoomLevelDouble + 1)
                true
            }
        }
    }

    /**
     * Only exact "male" and "female" get their own icon; any other value uses the other icon.
     */
    private fun getGenderIcon(gender: String): Drawable? {
        return when {
            gender == "male" -> ContextCompat.getDrawable(context, R.drawable.ic_pin_male)
            gender == "female" -> ContextCompat.getDrawable(context, R.drawable.ic_pin_female)
            else -> ContextCompat.getDrawable(context, R.drawable.ic_pin_other)
        }
    }

    /**
     * The count is not used, so every cluster shows the same icon; the count is shown only in the
     * title.
     */
    private fun getClusterIcon(size: Int): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_cluster)
    }

    /**
     * Both bounds are inclusive, so the poles and the antimeridian pass.
     */
    private fun isValidLocation(lat: Double, lon: Double): Boolean {
        return lat in -90.0..90.0 && lon in -180.0..180.0
    }

    fun cleanup() {
        // Stops the pool and interrupts running filter tasks.
        executor.shutdownNow()
        // Drops update and clear tasks that were posted but have not run yet.
        mainHandler.removeCallbacksAndMessages(null)

        // Only happens if the map is still alive; otherwise its overlays are left as they are.
        mapViewRef.get()?.let { mapView ->
            clearMarkers(mapView)
        }

        markerCache.clear()
        clusterMarkers.clear()
        callbacks.clear()
        // Marks the end of this manager, since later updates find no map.
        mapViewRef.clear()
    }
}
