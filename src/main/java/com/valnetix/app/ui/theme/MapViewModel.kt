/*
 * Holds the map screen's state and the lists of nearby users as StateFlows, and fetches users from
 * a nearby-users endpoint whenever the location or radius changes. Data flows from
 * setLastKnownLocation or setSelectedRadius into fetchUsers, which parses the raw response, stores
 * each user in UserCacheManager, publishes _users and then calls filterUsers to derive
 * _filteredUsers from selectedWork. initialize must run before any fetch returns users, because
 * userCacheManager is lateinit. Each new fetch cancels the one before it.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnetix.app.R
import com.valnetix.app.ServerAddress
import com.valnetix.app.network.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.awaitResponse
import retrofit2.converter.gson.GsonConverterFactory

class MapViewModel : ViewModel() {
    private lateinit var userCacheManager: UserCacheManager
    private val _mapState = MutableStateFlow(MapState())
    val mapState: StateFlow<MapState> = _mapState.asStateFlow()

    private val _users = MutableStateFlow<List<User>>(emptyList())
    val users: StateFlow<List<User>> = _users.asStateFlow()

    private val _filteredUsers = MutableStateFlow<List<User>>(emptyList())
    val filteredUsers: StateFlow<List<User>> = _filteredUsers.asStateFlow()

    /**
     * Default client, used when fetchUsers gets a null context; the internal calls from
     * setSelectedRadius and setLastKnownLocation always pass null.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ServerAddress.of("https://service.example/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val _pendingChatRequestState = MutableStateFlow<NotificationChatRequest?>(null)
    val pendingChatRequestState: StateFlow<NotificationChatRequest?> = _pendingChatRequestState.asStateFlow()
    fun setPendingChatRequest(request: NotificationChatRequest?) {

        _pendingChatRequestState.value = request
    }
    fun initialize(context: Context) {
        // Use the shared singleton instance
        userCacheManager = UserCacheManager.getInstance(context)
    }

    /**
     * The radius is stored even without a location, so the next setLastKnownLocation fetches with
     * it.
     */
    fun setSelectedRadius(radius: Int) {
        _mapState.update { currentState ->
            currentState.copy(selectedRadius = radius)
        }
        // Fetch users with new radius if we have a location
        val currentLocation = _mapState.value.lastKnownLocation
        if (currentLocation != null) {
            fetchUsers(currentLocation, radius, null)
        }
    }

    fun setLastKnownLocation(location: GeoPoint?) {
        if (location != null && isValidLocation(location.latitude, location.longitude)) {
            // The existing marker is moved in place to the new point, so a marker added by
            // setUserMarker follows the location.
            _mapState.update { currentState ->
                currentState.userMarker?.position = location
                currentState.copy(lastKnownLocation = location)
            }
            // Fetch users for new location with current radius
            fetchUsers(location, _mapState.value.selectedRadius, null)
        } else {
            Log.w("MapViewModel", "Invalid location received")
        }
    }

    /**
     * Bounds are inclusive: (90.0, -180.0) passes, while (90.1, 0.0) fails.
     */
    private fun isValidLocation(latitude: Double, longitude: Double): Boolean {
        return latitude in -90.0..90.0 &&
                longitude in -180.0..180.0 &&
                !latitude.isNaN() &&
                !longitude.isNaN()
    }

    fun setSelectedWork(work: String?) {
        _mapState.update { currentState ->
            currentState.copy(selectedWork = work)
        }
        // Re-filters the users already loaded; no new request is made.
        filterUsers()
    }


    fun toggleZoom() {
        _mapState.update { currentState ->
            currentState.copy(isZoomedIn = !currentState.isZoomedIn)
        }
    }

    /**
     * Does nothing when mapView is null. The marker takes the last known location only if one
     * exists; otherwise it stays unpositioned until setLastKnownLocation moves it.
     */
    fun setUserMarker(context: Context, mapView: MapView?) {
        mapView?.let { mv ->
            Marker(mv).apply {
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP)
                icon = ContextCompat.getDrawable(context, R.drawable.ic_pin)
                _mapState.value.lastKnownLocation?.let { location -> position = location }
                _mapState.update { currentState ->
                    currentState.copy(userMarker = this)
                }
            }
        }
    }

    private fun filterUsers() {
        val workFilter = _mapState.value.selectedWork
        val allUsers = _users.value

        _filteredUsers.value = if (workFilter != null) {
            // Spaces are removed and case ignored on both sides, so the filter "Web Developer"
            // matches work "WEBDEVELOPER". Users with null work never match, and a null filter
            // returns every user.
            val normalizedFilter = workFilter.replace(" ", "").lowercase()
            allUsers.filter { user ->
                user.work?.replace(" ", "")?.lowercase() == normalizedFilter
            }
        } else {
            allUsers
        }
    }
    private var fetchJob: Job? = null
    fun fetchUsers(location: GeoPoint?, radius: Int, context: Context?) {
        // Cancelling first keeps a slow response for an older location or radius from overwriting
        // newer results.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            try {
                // A null or out-of-range location ends the job silently and leaves the current
                // lists unchanged.
                if (location == null || !isValidLocation(location.latitude, location.longitude)) return@launch

                // Fall back to the default client when no context-specific one is available
                val apiRetrofit = context?.let { ApiClient.getClient(it) } ?: retrofit
                val service = apiRetrofit.create(NearbyApiService::class.java)

                val response: Response<Map<String, Any?>> = service.getNearbyUsers(
                    location.latitude,
                    location.longitude,
                    radius
                ).awaitResponse()

                // Non-success responses also leave the lists unchanged and are not logged.
                if (!response.isSuccessful) return@launch

                val body: Map<String, Any?>? = response.body()
                // A missing or non-list "users" value yields an empty list, which clears both user
                // lists below.
                val rawUsers = (body?.get("users") as? List<*>) ?: emptyList<Any>()

                val parsedUsers = rawUsers.mapNotNull { userData ->
                    val map = userData as Map<*, *>
                    try {
                        // Entries lacking latitude, longitude or name are skipped.
                        val lat = map["latitude"]?.toString() ?: return@mapNotNull null
                        val lng = map["longitude"]?.toString() ?: return@mapNotNull null
                        val name = map["name"]?.toString() ?: return@mapNotNull null

                        // Any name containing "test" in any case is excluded, including names such
                        // as "Contest".
                        if (name.lowercase().contains("test")) return@mapNotNull null

                        // Gson reads JSON numbers into a Map as Double, so 42 becomes "42.0", then
                        // 42.0, then 42; an absent or unparseable id becomes 0.
                        User(
                            id = map["id"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0,
                            name = name,
                            email = map["email"]?.toString(),
                            country_code = map["country_code"]?.toString(),
                            mobile = map["mobile"]?.toString(),
                            work = map["work"]?.toString(),
                            gender = map["gender"]?.toString()?.lowercase()?.trim(),
                            age = map["age"]?.toString(),
                            photo = map["photo"]?.toString(),
                            video = map["video"]?.toString(),
                            latitude = lat,
                            longitude = lng,
                            username = map["username"]?.toString()
                        )
                    } catch (e: Exception) {
                        null
                    }
                }

                // Cache each user individually using UserCacheManager
                parsedUsers.forEach { user ->
                    userCacheManager.putUser(user)
                }

                // filterUsers reads _users.value, so the list must be set before filtering.
                _users.value = parsedUsers
                filterUsers()

            } catch (e: Exception) {
                // Cancellation by a newer fetch or by resetState also lands here and is logged as
                // a failure.
                Log.e("MapViewModel", "Fetch failed: ${e.message}")
            }
        }
    }

    /**
     * Reset the ViewModel state
     */
    fun resetState() {
        // Cancelling before clearing keeps an in-flight fetch from refilling the lists after the
        // reset; cached users are not removed.
        fetchJob?.cancel()
        _mapState.value = MapState()
        _users.value = emptyList()
        _filteredUsers.value = emptyList()
    }
}
