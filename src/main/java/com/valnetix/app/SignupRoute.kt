/*
 * Reads the accountType route argument and opens the signup screen for that type, using the
 * NavHost composable signature.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.theme.SignupScreen

class SignupRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {

        // A missing argument or bundle falls back to "customer". A supplied value is passed
        // through unchecked.
        val type =
            backStackEntry.arguments?.getString("accountType") ?: "customer"

        SignupScreen(
            navController,
            type,
        )
    }
}
