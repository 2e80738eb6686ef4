/*
 * Adapts the About Us destination to the two-argument composable form a NavHost route takes,
 * handing the screen only the controller.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.AboutUsScreen

class AboutUsRoute(
    private val navController: NavHostController
) {

    /**
     * Both the animation scope and the back-stack entry are ignored.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AboutUsScreen(navController)
    }
}
