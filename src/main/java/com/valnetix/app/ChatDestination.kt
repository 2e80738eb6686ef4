/*
 * Wraps the chat screen as a navigation destination. It reads seven route arguments and passes
 * them by position, with the controller, to ChatScreen; only token, otherName and otherPhoto are
 * URL-decoded.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.theme.ChatScreen
import java.net.URLDecoder

////////////////// CHAT /////////
internal class ChatDestination(
    private val  navController: NavHostController

) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        // otherPhoto is the only optional argument: a missing, empty or literal "null" value
        // becomes null instead of being decoded, while any other absent key throws
        // NullPointerException.
        ChatScreen(
            navController,
            navBackStackEntry.arguments!!.getString("myId")!!,
            URLDecoder.decode(navBackStackEntry.arguments!!.getString("token")!!, "UTF-8"),
            navBackStackEntry.arguments!!.getString("otherId")!!,
            URLDecoder.decode(navBackStackEntry.arguments!!.getString("otherName")!!, "UTF-8"),
            navBackStackEntry.arguments!!.getString("otherPhoto")
                ?.takeIf {  it.isNotEmpty() && it != "null" }?.let { URLDecoder.decode(it, "UTF-8") },
            navBackStackEntry.arguments!!.getString("myType")!!,
            navBackStackEntry.arguments!!.getString("otherType")!!
        )
    }
}
