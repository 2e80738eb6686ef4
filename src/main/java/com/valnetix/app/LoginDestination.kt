package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.LoginScreen

//////////// LOGIN /////////
internal class LoginDestination(
    private val  navController: NavHostController

): Function4<AnimatedContentScope,
        NavBackStackEntry,
        Composer,
        Int,
        Unit
        > {
    // No route arguments are read. The screen gets only the controller, and changed is fixed at 0
    // whatever mask arrives.
    override fun invoke(
        it: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        LoginScreen(
            navController = navController,
            composer = composer,
            changed = 0
        )
    }
}
