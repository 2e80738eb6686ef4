package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.ProfileAccount
import com.valnetix.app.ui.theme.UserCacheManager

//////////// PROFILE-ACCOUNT /////////
internal class ProfileAccountDestination(
    private val cache: UserCacheManager,
    private val  navController: NavHostController
): Function4<AnimatedContentScope,
        NavBackStackEntry,
        Composer,
        Int,
        Unit
        > {
    override fun invoke(
        it: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // The id and token come from the cache on every invoke, not from route arguments.
        val foodId = cache.userId
        val foodToken = cache.token

        // A missing token is sent as an empty string, and the id goes through toString() as is.
        ProfileAccount(
            navController,
            foodId.toString(),
            foodToken ?: "",
            composer,
            0
        )
    }
}
