/*
 * Builds the change-password destination from the cached user session and passes the user id,
 * token and controller to the screen.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valnetix.app.ui.ChangePassword
import com.valnetix.app.ui.theme.UserCacheManager

class ChangePasswordRoute(
    private val cache: UserCacheManager,
    private val navController: NavHostController
) {

    /**
     * The scope and back-stack entry go unused, so the user comes from the cache and not from
     * route arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The id is turned into text, and a null token becomes an empty string because of orEmpty.
        ChangePassword(
            navController,
            cache.getUserId().toString(),
            cache.getToken().orEmpty()
        )
    }
}
