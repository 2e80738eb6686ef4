package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.theme.InboxScreen
import java.net.URLDecoder

//////////// INBOX /////////
internal class InboxDestination(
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

        // myId is passed raw while token is URL-decoded. Either key missing throws
        // NullPointerException, and changed is fixed at 0.
        InboxScreen(
            navController,
            navBackStackEntry.arguments!!.getString("myId")!!,
            URLDecoder.decode(navBackStackEntry.arguments!!.getString("token")!!, "UTF-8"),
            composer,
            0
        )
    }
}
