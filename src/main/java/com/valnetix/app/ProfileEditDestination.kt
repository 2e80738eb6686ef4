package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.ProfileEdit

//////////// PROFILE-EDIT /////////
internal class ProfileEditDestination(
    private val  navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        // Nothing is taken from the back stack entry. Only the controller is passed.
        ProfileEdit(
            navController
        )
    }
}
