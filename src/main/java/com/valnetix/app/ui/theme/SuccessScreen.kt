/*
 * Shows the end of sign-up inside the shared sign-in layout: a round, cropped profile photo, the
 * username in bold and one button that goes to the login route. The account type is written with
 * its first character in upper case. The button never shows a spinner, because isLoading is always
 * false here.
 */
package com.valnetix.app.ui.theme

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnetix.app.ui.SignInButton
import com.valnetix.app.ui.SignInColumn

/** Shown in place of the sign-up form once the account exists; leads to sign-in. */
@Composable
fun SuccessScreen(navController: NavController, username: String, photoUri: Uri?, accountType: String) {
    // replaceFirstChar changes only the first character, so "personal" reads "Personal" and the
    // rest of the word keeps its case.
    SignInColumn("Registration Successful!", "Your ${accountType.replaceFirstChar { it.uppercase() }} account is ready") {
        // The photo fills a 100 dp circle and is cropped to it, with a 1 dp border in PrimaryColor
        // around the edge.
        AsyncImage(
            model = photoUri,
            contentDescription = "Profile Photo",
            modifier = Modifier.size(100.dp).clip(CircleShape).border(1.dp, PrimaryColor, CircleShape),
            contentScale = ContentScale.Crop
        )
        Text(username, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        SignInButton("Go to Login", isLoading = false) {
            // When a login entry is already on the back stack, it and everything above it are
            // popped before a new one is pushed, so Back from the new login screen does not return
            // here.
            navController.navigate("login") { popUpTo("login") { inclusive = true } }
        }
    }
}
