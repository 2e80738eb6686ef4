/*
 * Wraps the about, privacy, terms and contact pages in one shared scaffold whose back arrow pops
 * the navigation back stack. Each public screen passes the scaffold's inner padding to its body,
 * so the content starts below the top bar. Three of them delegate to separate content composables,
 * and the contact page builds its own scrolling column.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valnetix.app.ui.theme.AccentColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/** The frame of the about, privacy, terms and contact screens: a titled top bar with a back button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InfoScreen(title: String, navController: NavController, content: @Composable (PaddingValues) -> Unit) {
    // The padding handed to content is the space the top bar takes; InfoScreen itself applies none
    // of it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") }
                }
            )
        }
    ) { innerPadding -> content(innerPadding) }
}

/**
 * Here it is the PaddingValues from InfoScreen; the two screens below forward it the same way.
 */
@Composable
fun AboutUsScreen(navController: NavController) = InfoScreen("About Us", navController) { AboutUsContent(it) }

@Composable
fun PrivacyPolicyScreen(navController: NavController) = InfoScreen("Privacy Policy", navController) { PrivacyPolicyContent(it) }

@Composable
fun TermsConditionScreen(navController: NavController) = InfoScreen("Terms & Conditions", navController) { TermsConditionContent(it) }

/** The support addresses the privacy policy and the terms already give. */
@Composable
fun ContactUsScreen(navController: NavController) = InfoScreen("Contact Us", navController) { innerPadding ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The column's modifiers follow PrivacyPolicyContent. White fills the area under the bar
        // because the background comes before the inset padding, the insets bound the scroll
        // viewport, and the 24.dp padding after verticalScroll moves with the text.
        Text("We'd love to hear from you", color = AccentColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            "If you have any questions, concerns, or requests, please contact us at:\n\n" +
                    "support@meetlocal.example\n" +
                    "support@nearlink.example\n\n" +
                    "We typically respond within 48 hours.",
            color = Color.DarkGray,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 26.sp
        )
    }
}
