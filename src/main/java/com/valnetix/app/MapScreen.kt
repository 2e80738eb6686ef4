/*
 * Shows an osmdroid map with the user's own marker and MarkerManager's markers for the view
 * model's filtered users, plus a work filter with suggestions, radius chips and buttons for
 * account, inbox, zoom and locate-me. The MapView is created once and driven from MapViewModel's
 * mapState: effects push the user marker, centre, zoom level and marker list into it whenever
 * those values change. A location fix is written back to the view model, so centring also follows
 * from state. MarkerManager gets two callbacks, one that plays a video in a dialog and one that
 * opens a chat route.
 */
package com.valnetix.app

import android.Manifest
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.valnetix.app.network.User
import com.valnetix.app.ui.fetchSearchSuggestions
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.MapViewModel
import com.valnetix.app.ui.theme.MarkerManager
import com.valnetix.app.ui.theme.PrimaryColor
import com.valnetix.app.ui.theme.TextPrimary
import com.valnetix.app.ui.theme.UserCacheManager
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Map of people nearby: my pin, their pins by gender, radius and work filter, locate-me, chat. */
@Composable
fun MapScreen(
    hasPermission: Boolean,
    navController: NavHostController,
    viewModel: MapViewModel,
    markerManager: MarkerManager
) {
    val context = LocalContext.current
    val cache = remember { UserCacheManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    val mapState by viewModel.mapState.collectAsState()
    val filteredUsers by viewModel.filteredUsers.collectAsState()
    // Re-seeded whenever the activity passes a new value; in between, this screen's own launcher
    // can flip it.
    var permissionGranted by remember(hasPermission) { mutableStateOf(hasPermission) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> permissionGranted = granted.values.any { it } }
    // URL of the video whose dialog is open; null means no dialog.
    var playingVideo by remember { mutableStateOf<String?>(null) }

    // Built once so tiles and overlays survive recomposition; the view model is initialised here,
    // before the effects below use it.
    val mapView = remember {
        viewModel.initialize(context)
        // osmdroid refuses tile requests without a user agent.
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setMultiTouchControls(true)
            // Starting zoom, the same level the zoom effect returns to when not zoomed in.
            controller.setZoom(14.0)
        }
    }

    // Asks for one high-accuracy fix; a null location is ignored and failures have no listener.
    fun locateMe() {
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                location?.let {
                    val point = GeoPoint(it.latitude, it.longitude)
                    // Stored in the view model so lastKnownLocation changes and the centring
                    // effect below also runs.
                    viewModel.setLastKnownLocation(point)
                    mapView.controller.animateTo(point)
                }
            }
    }

    // Builds the chat_screen route in the segment order MainActivity uses; the other side's type
    // is always "user" from here.
    fun openChat(user: User) {
        val token = URLEncoder.encode(cache.getToken() ?: "", "UTF-8")
        val name = URLEncoder.encode(user.name, "UTF-8")
        // A missing or empty photo becomes the literal segment "null", so the route keeps every
        // segment.
        val photo = user.photo?.takeIf { it.isNotEmpty() }?.let { URLEncoder.encode(it, "UTF-8") } ?: "null"
        navController.navigate(
            "chat_screen/${cache.getUserId()}/$token/${user.id}/$name/$photo/${cache.getTableSource() ?: "user"}/user"
        )
    }

    // Places the user's own marker once the view exists; leaving the composition detaches the map
    // view.
    DisposableEffect(mapView) {
        viewModel.setUserMarker(context, mapView)
        onDispose { mapView.onDetach() }
    }
    // Hands the manager this map; cleanup runs when the manager changes or the screen leaves.
    DisposableEffect(markerManager) {
        markerManager.updateMapView(mapView)
        onDispose { markerManager.cleanup() }
    }
    LaunchedEffect(mapState.userMarker) {
        // Added only when absent, as this reruns for each new marker object and the overlay list
        // would take duplicates.
        mapState.userMarker?.let { if (it !in mapView.overlays) mapView.overlays.add(it) }
        mapView.invalidate()
    }
    LaunchedEffect(mapState.lastKnownLocation) {
        mapState.lastKnownLocation?.let { mapView.controller.setCenter(it) }
    }
    LaunchedEffect(mapState.isZoomedIn) {
        // 17 when zoomed in, else back to the starting 14.
        mapView.controller.setZoom(if (mapState.isZoomedIn) 17.0 else 14.0)
    }
    // Locates each time permission turns true, including right away when it was already held.
    LaunchedEffect(permissionGranted) {
        if (permissionGranted) locateMe()
    }
    LaunchedEffect(markerManager, filteredUsers) {
        // Rebuilds markers whenever the filtered list changes; the first callback opens the video
        // dialog, the second opens a chat with the tapped user.
        markerManager.updateMarkers(filteredUsers, { playingVideo = it }) { openChat(it) }
    }

    // Work filter: typed text brings suggestions; picking one filters the pins, clearing shows all.
    val searchService = remember { ApiClient.getClientForMap(context).create(SearchWorkApiService::class.java) }
    // Seeded from the current filter so it shows on return to the map; later mapState changes do
    // not reset it, as remember has no key.
    var workQuery by remember { mutableStateOf(mapState.selectedWork ?: "") }
    val suggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    // The running suggestion fetch, cancelled on each keystroke so only the latest text's result
    // lands.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            OutlinedTextField(
                value = workQuery,
                onValueChange = { text ->
                    workQuery = text
                    searchJob?.cancel()
                    if (text.isBlank()) {
                        // Blank text empties the suggestions and removes the work filter.
                        suggestions.value = emptyList()
                        viewModel.setSelectedWork(null)
                    } else {
                        // fetchSearchSuggestions fills suggestions and toggles isSearching for
                        // this text.
                        searchJob = scope.launch { fetchSearchSuggestions(searchService, text, isSearching, suggestions) }
                    }
                },
                placeholder = { Text("Filter by work") },
                singleLine = true,
                trailingIcon = {
                    if (workQuery.isNotEmpty()) {
                        // Clears the text, the suggestions and the filter in one tap.
                        IconButton(onClick = {
                            workQuery = ""
                            suggestions.value = emptyList()
                            viewModel.setSelectedWork(null)
                        }) { Icon(Icons.Default.Close, "Clear filter") }
                    }
                },
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(4.dp))
            )
            if (suggestions.value.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    suggestions.value.forEach { work ->
                        Text(
                            work,
                            color = TextPrimary,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Picking a suggestion makes it the filter and closes the list.
                                workQuery = work
                                suggestions.value = emptyList()
                                viewModel.setSelectedWork(work)
                            }.padding(12.dp)
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Radius options in km; a chip shows selected only when mapState.selectedRadius
                // equals it, so a radius outside this list selects none.
                listOf(1, 5, 10, 25, 50).forEach { radius ->
                    FilterChip(
                        selected = mapState.selectedRadius == radius,
                        onClick = { viewModel.setSelectedRadius(radius) },
                        label = { Text("$radius km") }
                    )
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            FloatingActionButton(onClick = { navController.navigate("account") }, containerColor = Color.White) {
                Icon(Icons.Default.AccountCircle, "Account", tint = PrimaryColor)
            }
            // The token is URL-encoded as it fills one path segment of inbox/{myId}/{token}.
            FloatingActionButton(onClick = {
                val token = URLEncoder.encode(cache.getToken() ?: "", "UTF-8")
                navController.navigate("inbox/${cache.getUserId()}/$token")
            }, containerColor = Color.White) {
                Icon(Icons.Default.Email, "Inbox", tint = PrimaryColor)
            }
            FloatingActionButton(onClick = { viewModel.toggleZoom() }, containerColor = Color.White) {
                // The icon shows what a tap will do: zoom out while zoomed in.
                Icon(if (mapState.isZoomedIn) Icons.Default.ZoomOut else Icons.Default.ZoomIn, "Zoom", tint = PrimaryColor)
            }
            // Without permission it asks instead; a grant then locates through the
            // permissionGranted effect.
            FloatingActionButton(onClick = {
                if (permissionGranted) locateMe()
                else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }, containerColor = Color.White) {
                Icon(painterResource(R.drawable.ic_locate_me), "Locate me", tint = Color.Unspecified)
            }
        }

        // Prompt shown over the map while neither location permission is held.
        if (!permissionGranted) {
            Card(modifier = Modifier.align(Alignment.Center).padding(24.dp)) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Location permission is needed to show people near you.", color = TextPrimary)
                    Button(
                        onClick = {
                            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = AccentColor),
                        modifier = Modifier.padding(top = 12.dp)
                    ) { Text("Allow location") }
                }
            }
        }
    }

    // Dismissing sets playingVideo to null, which removes the dialog.
    playingVideo?.let { url ->
        Dialog(onDismissRequest = { playingVideo = null }) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // Playback controls are anchored to the video view itself.
                        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                        setVideoPath(url)
                        // Playback starts once the video is prepared, not when the view is
                        // created.
                        setOnPreparedListener { start() }
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f)
            )
        }
    }
}
