package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.ProfileEdit

//////////// PROFILE-EDIT /////////
internal class ProfileEditDestination(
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

        // Nothing is taken from the back stack entry. Only the controller is passed, with changed
        // fixed at 0.
        ProfileEdit(
            navController,
            composer,
            0
        )
    }
}
