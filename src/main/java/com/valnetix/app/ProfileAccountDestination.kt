/*
 * Wraps the account profile screen as a navigation destination. It reads the user id and token
 * from UserCacheManager on each composition instead of from the back stack entry.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.ProfileAccount
import com.valnetix.app.ui.theme.UserCacheManager

//////////// PROFILE-ACCOUNT /////////
internal class ProfileAccountDestination(
    private val cache: UserCacheManager,
    private val  navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val userId = cache.getUserId()
        val token = cache.getToken()

        // A null token reaches ProfileAccount as an empty string.
        ProfileAccount(
            navController,
            userId.toString(),
            token ?: ""
        )
    }
}
