/*
 * Exposes RegistrationTypeScreen as a navigation destination that takes the NavHost composable
 * arguments and forwards only the controller.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.theme.RegistrationTypeScreen

class RegistrationTypeRoute(
    private val navController: NavHostController
) {

    /**
     * The scope and entry are unused, so this destination reads no route arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RegistrationTypeScreen(navController)
    }
}
