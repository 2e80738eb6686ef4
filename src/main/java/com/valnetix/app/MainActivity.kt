/*
 * Registers the app's routes in one Compose NavHost, starting on the map when the user cache holds
 * a session and on login otherwise. Location permission is read at first composition and requested
 * if neither kind is held; the result is handed to the map and account screens. A chat
 * notification, from the launching intent or a later one through onNewIntent, is parked in the
 * shared MapViewModel as a pending request. An effect turns that request into a chat_screen route
 * once the graph has a current entry and the user is signed in.
 */
package com.valnetix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.valnetix.app.ui.theme.MapViewModel
import com.valnetix.app.ui.theme.MarkerManager
import com.valnetix.app.ui.theme.NotificationChatRequest
import com.valnetix.app.ui.theme.UserCacheManager
import java.net.URLEncoder

/** The app's one activity: a NavHost with every screen, opening on sign-in or on the map. */
class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped, so the map screen, the account screen and the pending-chat effect all see
     * one instance.
     */
    private val viewModel: MapViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize(this)
        val cache = UserCacheManager.getInstance(this)
        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Handles a notification that launched the activity; notifications arriving while it runs
        // come through onNewIntent.
        readChatRequest(intent)

        setContent {
            val navController = rememberNavController()
            var hasPermission by remember {
                // Either fine or coarse location counts as granted.
                mutableStateOf(locationPermissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED })
            }
            val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
                hasPermission = granted.values.any { it }
            }
            // Keyed on Unit, so the request is made when this content first composes and only if
            // nothing was granted.
            LaunchedEffect(Unit) { if (!hasPermission) permissionLauncher.launch(locationPermissions) }
            // A chat opened from a notification waits here until the user is signed in.
            val pendingChat by viewModel.pendingChatRequestState.collectAsState()
            val currentEntry by navController.currentBackStackEntryAsState()
            // Keyed on the back-stack entry as well, so a request parked while signed out fires on
            // the next navigation after sign-in, such as arriving on the map.
            LaunchedEffect(pendingChat, currentEntry) {
                val request = pendingChat ?: return@LaunchedEffect
                if (currentEntry == null || !cache.isLoggedIn()) return@LaunchedEffect
                // Cleared before navigating because the new entry reruns this effect, which would
                // otherwise open the chat again.
                viewModel.setPendingChatRequest(null)
                // Token, name and photo are URL-encoded because each fills one path segment; an
                // empty photo is sent as the literal "null", in the same segment order as the
                // chat_screen pattern below.
                val enc = { text: String -> URLEncoder.encode(text, "UTF-8") }
                navController.navigate("chat_screen/${cache.getUserId()}/${enc(cache.getToken().orEmpty())}/${request.senderId}/" +
                    "${enc(request.senderName)}/${enc(request.senderPhoto.ifEmpty { "null" })}/${cache.getTableSource() ?: "user"}/${request.senderType}")
            }

            // Fixed at the start: a start that changed after sign-in would rebuild the graph and compose the map twice.
            val startDestination = remember { if (cache.isLoggedIn()) "map" else "login" }
            NavHost(navController, startDestination = startDestination) {
                composable("login") { LoginDestination(navController)(this, it) }
                composable("authentication/{username}/{temp_token}/{tableSource}") { AuthenticationDestination(navController)(this, it) }
                composable("registration_type") { RegistrationTypeRoute(navController)(this, it) }
                composable("signup/{accountType}") { SignupRoute(navController)(this, it) }
                composable("forgot_password") { ForgotActivityRoute(navController)(this, it) }
                // Each entry remembers its own MarkerManager, so the map and account screens never
                // share one.
                composable("map") { MapDestination(hasPermission, navController, viewModel, remember { MarkerManager(this@MainActivity, null) }, this@MainActivity)(this, it) }
                composable("account") { AccountDestination(hasPermission, navController, viewModel, remember { MarkerManager(this@MainActivity, null) }, this@MainActivity)(this, it) }
                composable("inbox/{myId}/{token}") { InboxDestination(navController)(this, it) }
                composable("chat_screen/{myId}/{token}/{otherId}/{otherName}/{otherPhoto}/{myType}/{otherType}") { ChatDestination(navController)(this, it) }
                composable("edit_my_profile") { EditMyProfileDestination(cache, navController)(this, it) }
                composable("profile_account") { ProfileAccountDestination(cache, navController)(this, it) }
                composable("profile_edit") { ProfileEditDestination(navController)(this, it) }
                composable("change_password") { ChangePasswordRoute(cache, navController)(this, it) }
                composable("billing") { BillingMonthRoute(navController)(this, it) }
                composable("payment_result/{status}/{orderId}") { PaymentResultRoute(this@MainActivity, navController)(this, it) }
                composable("about_us") { AboutUsRoute(navController)(this, it) }
                composable("privacy_policy") { PrivacyPolicyRoute(navController)(this, it) }
                composable("terms_condition") { TermsConditionRoute(navController)(this, it) }
                composable("contact_us") { ContactUsRoute(navController)(this, it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readChatRequest(intent)
    }

    /** A tapped chat notification carries the sender; the name and photo come from the user cache when known. */
    private fun readChatRequest(intent: Intent) {
        // Only intents flagged open_chat_directly and carrying sender_id are handled; any other
        // intent leaves a pending request as it is.
        if (!intent.getBooleanExtra("open_chat_directly", false)) return
        val senderId = intent.getStringExtra("sender_id") ?: return
        // A non-numeric sender_id looks up user 0; with no cached user the name falls back to
        // "User" and the photo to empty.
        val cached = UserCacheManager.getInstance(this).getUser(senderId.toIntOrNull() ?: 0)
        viewModel.setPendingChatRequest(NotificationChatRequest(senderId, intent.getStringExtra("sender_type") ?: "user", cached?.name ?: "User", cached?.photo.orEmpty()))
    }
}
