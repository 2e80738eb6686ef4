package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.LoginScreen

//////////// LOGIN /////////
internal class LoginDestination(
    private val  navController: NavHostController

) {
    // No route arguments are read. The screen gets only the controller.
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            navController = navController
        )
    }
}
