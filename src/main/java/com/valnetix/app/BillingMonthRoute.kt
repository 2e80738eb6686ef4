/*
 * Wraps BillingMonthScreen as a navigation destination with the NavHost composable signature,
 * supplying only the stored controller.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.theme.BillingMonthScreen

class BillingMonthRoute(
    private val navController: NavHostController
) {

    /**
     * Neither the scope nor the entry arguments are read, so the screen gets no route arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BillingMonthScreen(navController)
    }
}
