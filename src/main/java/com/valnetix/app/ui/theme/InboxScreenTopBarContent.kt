/*
 * Builds the inbox top bar. It has a centered bold "Messages" title on a white container, with
 * accent-colored title and icon and a 4 dp shadow. Its back arrow pops the navigation back stack.
 */
package com.valnetix.app.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

internal class InboxScreenTopBarContent(
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        val title: @Composable () -> Unit = { Text("Messages", fontWeight = FontWeight.Bold) }
        // The back handler is remembered keyed on navController, so the same lambda is reused
        // across recompositions until the controller changes.
        CenterAlignedTopAppBar(title = title, navigationIcon = {
            val onBack: () -> Unit = remember<() -> Unit>(navController) { { navController.popBackStack() } }
            val content: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
            IconButton(onClick = onBack, content = content)
        }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.White,
            navigationIconContentColor = AccentColor,
            titleContentColor = AccentColor
        ), modifier = Modifier.shadow(4.dp))
    }
}
