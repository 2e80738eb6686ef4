/*
 * Reads a payment status and order id from the route arguments, shows them in a long toast and
 * then sends the user to account. It draws no UI of its own.
 */
package com.valnetix.app

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PaymentResultRoute(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {

        // A missing status falls back to "unknown", so the toast reads "Payment unknown".
        val status =
            backStackEntry.arguments?.getString("status") ?: "unknown"

        // A missing order id shows as an empty value after "Order ID:".
        val orderId =
            backStackEntry.arguments?.getString("orderId") ?: ""

        // With the Unit key the effect runs once while this entry stays composed, so recomposition
        // does not repeat the toast or the navigation.
        LaunchedEffect(Unit) {

            // The match is case-sensitive: "SUCCESS" gives the success text, and "FAILED" or
            // "success" give "Payment FAILED" or "Payment success".
            val message =
                if (status == "SUCCESS") "Payment Successful!"
                else "Payment $status"

            Toast.makeText(
                context,
                "$message (Order ID: $orderId)",
                Toast.LENGTH_LONG
            ).show()

            navController.navigate("account") {
                // If account is on the back stack, inclusive pops it and every entry above it,
                // this one included, so Back does not come back here.
                popUpTo("account") { inclusive = true }
            }
        }
    }
}
