/*
 * Shows one masked field and a button that sends the new password to updatePassword, along with
 * the user id, the table source read from UserCacheManager and the token, then prints the server's
 * reply under the button. Three remembered states link the parts: newPassword feeds the request,
 * isSaving disables the button and swaps its label for a spinner, and message holds the last
 * outcome. isSaving is set before the coroutine is launched and cleared after the request returns
 * or throws, so the button becomes usable again either way.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.UserCacheManager
import kotlinx.coroutines.launch

/** Sends a new password through updatePassword and shows the server's answer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePassword(navController: NavController, userId: String, token: String) {
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels a request still in
    // flight.
    val scope = rememberCoroutineScope()
    // Read again on every recomposition rather than remembered; when the cache holds no table
    // source, the request goes out with "user".
    val myType = UserCacheManager.getInstance(context).getTableSource() ?: "user"
    var newPassword by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Change Password", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(), label = { Text("New Password") },
                leadingIcon = { Icon(Icons.Default.Lock, null, tint = AccentColor) }, singleLine = true, shape = RoundedCornerShape(12.dp),
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // A blank or whitespace-only entry only sets the message and returns, so no request
            // starts and isSaving stays false; a non-blank value is sent untrimmed.
            Button(onClick = {
                if (newPassword.isBlank()) { message = "Password cannot be empty"; return@Button }
                isSaving = true
                scope.launch {
                    message = try {
                        val response = ApiClient.getClientForChat().create(ChatApiService::class.java)
                            .updatePassword(userId.toIntOrNull() ?: 0, myType, token, newPassword)
                        // A message in the body wins. With no body, a 2xx reads "Password
                        // updated", and anything else (Retrofit leaves its body null) reads e.g.
                        // "Server Error: 500".
                        response.body()?.message ?: if (response.isSuccessful) "Password updated" else "Server Error: ${response.code()}"
                    } catch (e: Exception) {
                        "Error: ${e.message}"
                    }
                    // Runs after both the answer and the catch branch, so a failed request still
                    // re-enables the button.
                    isSaving = false
                }
            }, enabled = !isSaving, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AccentColor)) {
                if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Update Password")
            }
            if (message.isNotEmpty()) Text(message, color = AccentColor)
        }
    }
}
