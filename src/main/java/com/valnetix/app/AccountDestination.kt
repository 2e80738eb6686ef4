package com.valnetix.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.AccountScreen
import com.valnetix.app.ui.theme.MapViewModel
import com.valnetix.app.ui.theme.MarkerManager

internal class AccountDestination(
    private val  hasPermission: Boolean,
    private val  navController: NavHostController,
    private val  viewModel: MapViewModel,
    private val  markerManager: MarkerManager?,
    private val context: Context
) {
    // Runs on each composition of the account route. No route arguments are read.
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        // A null markerManager makes every invoke build a new MarkerManager(context, null).
        AccountScreen(
            hasPermission = hasPermission,
            navController = navController,
            viewModel = viewModel,
            markerManager = markerManager ?: MarkerManager(context, null)
        )
    }
}
