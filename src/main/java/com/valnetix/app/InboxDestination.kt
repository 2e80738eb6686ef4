/*
 * Wraps the inbox screen as a navigation destination, passing the controller plus the user id and
 * token read from the route arguments.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.theme.InboxScreen
import java.net.URLDecoder

//////////// INBOX /////////
internal class InboxDestination(
    private val  navController: NavHostController
) {
    /**
     * Runs on each composition of the inbox route; the animation scope parameter is not used.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        // myId is passed raw while token is URL-decoded. Either key missing throws
        // NullPointerException.
        InboxScreen(
            navController,
            navBackStackEntry.arguments!!.getString("myId")!!,
            URLDecoder.decode(navBackStackEntry.arguments!!.getString("token")!!, "UTF-8")
        )
    }
}
