/*
 * Wraps ForgotActivityScreen as a navigation destination with the NavHost composable signature,
 * forwarding only the stored controller.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.ForgotActivityScreen

class ForgotActivityRoute(
    private val navController: NavHostController
) {

    /**
     * The animation scope and the back-stack entry are ignored.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ForgotActivityScreen(navController)
    }
}
