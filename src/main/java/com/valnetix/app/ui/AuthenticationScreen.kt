/*
 * Collects the code, sends it with the route's username, temp token and table source through
 * ApiService.login, and keeps a loading flag and one message line as local state. Any failure,
 * whether an unsuccessful answer, a missing user or token, or a thrown exception, becomes the
 * message shown under the field; a full success clears it.
 */
package com.valnetix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ApiService
import com.valnetix.app.ui.theme.UserCacheManager
import kotlinx.coroutines.launch

/**
 * The one-time code to login_user.php with the temp token of the sign-in step; the answer's user
 * and session token are cached and the map opens, clearing the sign-in screens behind it.
 */
@Composable
fun AuthenticationScreen(navController: NavController, username: String, tempToken: String, tableSource: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.getClientForChat(context).create(ApiService::class.java) }
    var otp by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    SignInColumn("Verification", "Enter the code sent to the mobile number of $username") {
        SignInField("Code", otp, Icons.Default.Lock, keyboardType = KeyboardType.Number) { otp = it }
        message?.let { Text(it, color = AccentColor) }
        // Disabled while the code is blank; isLoading marks the request in flight.
        SignInButton("Verify", isLoading, enabled = otp.isNotBlank()) {
            scope.launch {
                isLoading = true
                // null on success, otherwise the server's message, the HTTP code or the
                // exception's message.
                message = try {
                    val response = api.login(mapOf("username" to username, "otp" to otp.trim(), "token" to tempToken, "table_source" to tableSource))
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true && body.data != null && body.token != null) {
                        // The table source from the answer takes precedence over the one from the
                        // route.
                        UserCacheManager.getInstance(context).saveLoginData(body.data, body.token, body.table_source ?: tableSource)
                        // Popping login inclusive also removes this screen, which sits above it.
                        navController.navigate("map") { popUpTo("login") { inclusive = true } }
                        null
                    } else {
                        body?.message ?: "Verification failed (${response.code()})"
                    }
                } catch (e: Exception) {
                    "Network error: ${e.message}"
                }
                // Reached after every outcome, since the try expression catches any Exception.
                isLoading = false
            }
        }
        TextButton(onClick = { navController.popBackStack() }) { Text("Back to Login", color = AccentColor) }
    }
}
