/*
 * Renders the login form, plus the sign-in building blocks it shares with the forgot-password
 * screen: a centred scrolling column, a styled single-line field and a button that turns into a
 * spinner. A login tap runs loginUser in a coroutine. When the reply is 2xx with success equal to
 * 1, the username, temp token and table source are URL-encoded into the authentication route;
 * otherwise the server's message or the status code is shown. isLoading is raised for the request
 * and lowered afterwards in each case, and two text buttons lead to the forgot_password and
 * registration_type routes.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.BackgroundColor
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.LoginRequest
import com.valnetix.app.ui.theme.PrimaryColor
import com.valnetix.app.ui.theme.TextSecondary
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * Username and password to loginandriod.php; on success the server has sent a one-time code and
 * the code screen opens with the temp token and table source it answered.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.getClientForChat(context).create(ChatApiService::class.java) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null hides the error line; a successful login sets it back to null.
    var message by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    SignInColumn("Welcome", "Sign in to continue") {
        SignInField("Username", username, Icons.Default.Person) { username = it }
        SignInField("Password", password, Icons.Default.Lock, isPassword = true) { password = it }
        message?.let { Text(it, color = AccentColor) }
        SignInButton("Login", isLoading, enabled = username.isNotBlank() && password.isNotBlank()) {
            scope.launch {
                isLoading = true
                // Each branch yields the new message: null after navigating, text otherwise.
                message = try {
                    val response = api.loginUser(LoginRequest(username, password))
                    val body = response.body()
                    // success is compared with the integer 1, and the check also proves body is
                    // non-null, which is why body.temp_token below needs no safe call.
                    if (response.isSuccessful && body?.success == 1) {
                        // AuthenticationDestination URL-decodes each of the three arguments.
                        val args = listOf(username, body.temp_token.orEmpty(), body.table_source.orEmpty())
                            .joinToString("/") { URLEncoder.encode(it, "UTF-8") }
                        navController.navigate("authentication/$args")
                        null
                    } else {
                        // Retrofit gives no body for non-2xx replies, so those show e.g. "Login
                        // failed (401)"; a 2xx whose success is not 1 shows the server's message.
                        body?.message ?: "Login failed (${response.code()})"
                    }
                } catch (e: Exception) {
                    "Network error: ${e.message}"
                }
                // Also reached after navigate, since no suspension point lies between them.
                isLoading = false
            }
        }
        TextButton(onClick = { navController.navigate("forgot_password") }) { Text("Forgot Password?", color = AccentColor) }
        TextButton(onClick = { navController.navigate("registration_type") }) { Text("Create an account", color = PrimaryColor) }
    }
}

/** The sign-in screens' page: a title and a subtitle over their fields, centred and scrolling. */
@Composable
fun SignInColumn(title: String, subtitle: String, content: @Composable () -> Unit) {
    // Modifier order matters here. The background comes before verticalScroll, so it colours the
    // whole screen, and the 24.dp padding comes after it, so it scrolls with the content. spacedBy
    // puts 12.dp between the title, the subtitle and each item content emits, since they all land
    // in this column.
    Column(
        Modifier.fillMaxSize().background(BackgroundColor).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = PrimaryColor, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = TextSecondary, fontSize = 14.sp)
        content()
    }
}

/**
 * A single-line rounded field with an accent icon. isPassword masks the text and forces the
 * password keyboard, overriding keyboardType; e.g. isPassword = true with KeyboardType.Phone still
 * gets a password keyboard. onValueChange comes last, so callers pass it as a trailing lambda.
 */
@Composable
fun SignInField(label: String, value: String, icon: ImageVector, isPassword: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = AccentColor) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AccentColor, unfocusedContainerColor = Color.White, focusedContainerColor = Color.White)
    )
}

/** A full-width button that shows a spinner instead of its label while its request runs. */
@Composable
fun SignInButton(label: String, isLoading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The button is disabled for as long as isLoading is set, even when enabled is true.
    Button(onClick = onClick, enabled = enabled && !isLoading, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor)) {
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text(label)
    }
}
