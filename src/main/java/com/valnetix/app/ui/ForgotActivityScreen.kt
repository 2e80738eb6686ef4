/*
 * Collects a username, mobile number and new password and sends them to forgotPassword, showing
 * the reply in the primary colour on success and the accent colour otherwise. The button stays
 * disabled until all three fields are non-blank, and also while isLoading is set. Both the try and
 * the catch branch rewrite succeeded and message on each attempt, so the colour matches the latest
 * reply.
 */
package com.valnetix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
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
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.PrimaryColor
import kotlinx.coroutines.launch

/** A new password for the account whose username and registered mobile number match. */
@Composable
fun ForgotActivityScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the service is created once while the screen stays composed.
    val api = remember { ApiClient.getClientForChat(context).create(ChatApiService::class.java) }
    var username by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var succeeded by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }

    SignInColumn("Forgot Password", "Enter your username, your registered mobile number and a new password") {
        SignInField("Username", username, Icons.Default.Person) { username = it }
        SignInField("Mobile Number", mobile, Icons.Default.Phone, keyboardType = KeyboardType.Phone) { mobile = it }
        SignInField("New Password", newPassword, Icons.Default.Lock, isPassword = true) { newPassword = it }
        message?.let { Text(it, color = if (succeeded) PrimaryColor else AccentColor) }
        SignInButton("Reset Password", isLoading, enabled = username.isNotBlank() && mobile.isNotBlank() && newPassword.isNotBlank()) {
            scope.launch {
                isLoading = true
                try {
                    val response = api.forgotPassword(username, mobile, newPassword)
                    val body = response.body()
                    // Needs both a 2xx status and success == true; a missing body or a null flag
                    // counts as failure.
                    succeeded = response.isSuccessful && body?.success == true
                    // The server's text is shown even when succeeded is false; without a body it
                    // falls back to e.g. "Reset failed (404)".
                    message = body?.message ?: "Reset failed (${response.code()})"
                } catch (e: Exception) {
                    // Reset here too, so an earlier success cannot leave an error message shown in
                    // the success colour.
                    succeeded = false
                    message = "Network error: ${e.message}"
                }
                isLoading = false
            }
        }
        TextButton(onClick = { navController.popBackStack() }) { Text("Back to Login", color = AccentColor) }
    }
}
