package com.valnetix.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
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
): Function4<AnimatedContentScope,
        NavBackStackEntry,
        Composer,
        Int,
        Unit
        > {
    // Runs on each composition of the account route. No route arguments are read, and the incoming
    // changed mask is not forwarded.
    override fun invoke(
        it: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {

        // A null markerManager makes every invoke build a new MarkerManager(context, null). The
        // mask packs MapViewModel.$stable at bit 6 and MarkerManager.$stable at bit 9.
        AccountScreen(
            hasPermission = hasPermission,
            navController = navController,
            viewModel = viewModel,
            markerManager = markerManager ?: MarkerManager(context, null),
            composer = composer,
            changed = MapViewModel.`$stable` shl 6 or (MarkerManager.`$stable` shl 9)
        )
    }
}
