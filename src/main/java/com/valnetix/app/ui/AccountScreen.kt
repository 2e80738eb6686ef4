/*
 * Shows the cached user's photo, name and plan, a menu whose rows each open a route or run
 * buyPremium or logout, and an ad slot at the end. Premium state comes from two cache flows, so
 * the plan label updates when either changes. Buying premium asks the server for a checkout token
 * and order id, starts PaymentGatewayActivity with them, and on return opens payment_result with
 * the outcome and the remembered order id. Logout clears the cache, the shared view model and the
 * marker manager before replacing the whole back stack with login.
 */
package com.valnetix.app.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.valnetix.app.R
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.BackgroundColor
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.GoogleAdsPlaceholder
import com.valnetix.app.ui.theme.MapViewModel
import com.valnetix.app.ui.theme.MarkerManager
import com.valnetix.app.ui.theme.PaymentGatewayActivity
import com.valnetix.app.ui.theme.PrimaryColor
import com.valnetix.app.ui.theme.TextPrimary
import com.valnetix.app.ui.theme.TextSecondary
import com.valnetix.app.ui.theme.UserCacheManager
import java.net.URLEncoder
import kotlinx.coroutines.launch

/** The signed-in user, premium status, the menu to every other screen, logout and the ads banner. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    hasPermission: Boolean,
    navController: NavHostController,
    viewModel: MapViewModel,
    markerManager: MarkerManager
) {
    val context = LocalContext.current
    val cache = remember { UserCacheManager.getInstance(context) }
    val isPremium by cache.isPremiumFlow.collectAsState()
    val until by cache.subscriptionUntilFlow.collectAsState()
    // isSubscriptionActive reads the cache itself; the two flow values are only the keys that make
    // it recompute.
    val premiumActive = remember(isPremium, until) { cache.isSubscriptionActive() }

    // Premium purchase: a checkout token and order from the server, the checkout, then the result screen.
    val scope = rememberCoroutineScope()
    // Saveable so the order id outlives recreation while the payment activity is in front; the
    // result callback needs it.
    var pendingOrderId by rememberSaveable { mutableStateOf("") }
    val paymentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val status = if (result.resultCode == Activity.RESULT_OK) "SUCCESS" else "CANCELLED"
        navController.navigate("payment_result/$status/$pendingOrderId")
    }

    fun buyPremium() {
        // Launched in the composition's scope, so leaving the screen cancels a request still in
        // flight.
        scope.launch {
            try {
                val response = ApiClient.getClientForChat().create(ChatApiService::class.java)
                    .getPhonePeToken(cache.getUserId(), cache.getTableSource() ?: "user", cache.getToken() ?: "")
                val body = response.body()
                val sdkToken = body?.sdkToken
                val orderId = body?.orderId
                // Checkout starts only with an HTTP success, success true and a non-empty token
                // and order id; anything else shows the server's message or a generic one.
                if (response.isSuccessful && body?.success == true && !sdkToken.isNullOrEmpty() && !orderId.isNullOrEmpty()) {
                    // Stored before launching so the result callback can put the order in the
                    // route.
                    pendingOrderId = orderId
                    paymentLauncher.launch(
                        Intent(context, PaymentGatewayActivity::class.java).putExtra("sdkToken", sdkToken).putExtra("orderId", orderId)
                    )
                } else {
                    Toast.makeText(context, body?.message ?: "Could not start the payment", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the request ends with the generic message.
                Toast.makeText(context, "Could not start the payment", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun logout() {
        // The cache goes first so the login screen finds no session; the graph-root popUpTo,
        // inclusive, empties the stack so Back cannot reach a signed-in screen.
        cache.logout()
        viewModel.resetState()
        markerManager.cleanup()
        navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
    }

    // Label, icon and action for each row, drawn in this order.
    val menu = listOf<Triple<String, ImageVector, () -> Unit>>(
        Triple("Edit My Profile", Icons.Default.Edit) { navController.navigate("edit_my_profile") },
        Triple("Profile Account", Icons.Default.AccountCircle) { navController.navigate("profile_account") },
        Triple("Profile Edit", Icons.Default.Person) { navController.navigate("profile_edit") },
        Triple("Inbox", Icons.Default.Email) {
            // The token is URL-encoded as it fills one path segment of the inbox route.
            navController.navigate("inbox/${cache.getUserId()}/${URLEncoder.encode(cache.getToken() ?: "", "UTF-8")}")
        },
        Triple("Billing & Invoices", Icons.Default.Receipt) { navController.navigate("billing") },
        Triple("Change Password", Icons.Default.Lock) { navController.navigate("change_password") },
        Triple("About Us", Icons.Default.Info) { navController.navigate("about_us") },
        Triple("Contact Us", Icons.Default.Phone) { navController.navigate("contact_us") },
        Triple("Privacy Policy", Icons.Default.Policy) { navController.navigate("privacy_policy") },
        Triple("Terms & Conditions", Icons.Default.Description) { navController.navigate("terms_condition") },
        Triple("Buy Premium", Icons.Default.Star) { buyPremium() },
        Triple("Logout", Icons.Default.ExitToApp) { logout() }
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Account", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundColor)
                .verticalScroll(rememberScrollState())
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The placeholder also stands in when the photo fails to load.
                AsyncImage(
                    model = cache.getUserPhoto(),
                    contentDescription = "Profile photo",
                    placeholder = painterResource(R.drawable.ic_placeholder_user),
                    error = painterResource(R.drawable.ic_placeholder_user),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(CircleShape)
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(cache.getUserName() ?: "", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // With a known end date it reads "Premium active until" plus that date;
                    // without premium, "Free plan".
                    Text(
                        if (premiumActive) "Premium active" + (until?.let { " until $it" } ?: "") else "Free plan",
                        color = if (premiumActive) PrimaryColor else TextSecondary,
                        fontSize = 14.sp
                    )
                }
            }
            Divider()
            menu.forEach { (label, icon, onClick) ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Only the Logout row gets the accent colour.
                    Icon(icon, null, tint = if (label == "Logout") AccentColor else PrimaryColor)
                    Text(label, color = TextPrimary, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.padding(8.dp))
            // The ad slot gets the same permission, view model and marker manager this screen
            // received.
            GoogleAdsPlaceholder(navController, hasPermission, viewModel, markerManager)
            Spacer(Modifier.padding(8.dp))
        }
    }
}
