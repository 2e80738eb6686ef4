/*
 * Shows the account-type choice: each button navigates to signup/customer or signup/business, and
 * the back link pops this screen off the stack.
 */
package com.valnetix.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.valnetix.app.ui.SignInButton
import com.valnetix.app.ui.SignInColumn

/** The first step of registration: the account type picked here goes to signup/{accountType}. */
@Composable
fun RegistrationTypeScreen(navController: NavController) {
    SignInColumn("Create Account", "Choose your account type") {
        // Each pair is a route segment, then its label; adding a pair adds both a button and a
        // route.
        listOf("customer" to "Customer", "business" to "Business").forEach { (type, label) ->
            SignInButton(label, isLoading = false) { navController.navigate("signup/$type") }
        }
        TextButton(onClick = { navController.popBackStack() }) { Text("Back to Login", color = AccentColor) }
    }
}
