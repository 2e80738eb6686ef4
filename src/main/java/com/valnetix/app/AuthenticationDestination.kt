/*
 * Wraps the authentication screen as a navigation destination. On each composition it reads three
 * string arguments from the back stack entry, URL-decodes each as UTF-8 and passes them with the
 * controller to AuthenticationScreen.
 */
package com.valnetix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valnetix.app.ui.AuthenticationScreen
import java.net.URLDecoder

////////////////// AUTENTICAÇÃO /////////
internal class AuthenticationDestination(
    private val  navController: NavHostController

) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle, or any of the three keys missing, throws NullPointerException
        // before the screen is composed.
        val username = URLDecoder.decode(navBackStackEntry.arguments!!.getString("username")!!, "UTF-8")
        val tempToken = URLDecoder.decode(navBackStackEntry.arguments!!.getString("temp_token")!!, "UTF-8")

        // Desencapsula a string da tabela selecionada
        val tableSource = URLDecoder.decode(navBackStackEntry.arguments!!.getString("tableSource")!!, "UTF-8")

        AuthenticationScreen(
            navController = navController,
            username = username,
            tempToken = tempToken,
            tableSource = tableSource // Passando a informação capturada
        )
    }
}
