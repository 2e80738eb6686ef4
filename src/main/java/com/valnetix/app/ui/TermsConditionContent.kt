/*
 * Builds a static, scrollable Terms & Conditions page as a composable lambda value that takes the
 * insets a host scaffold supplies. One Column stacks an effective-date line, an introduction and
 * eleven numbered sections, each a bold heading over a body Text, separated by fixed Spacers. The
 * only state is the remembered scroll position. All wording, prices and the date are literals, so
 * any change to the terms means editing this file.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valnetix.app.ui.theme.AccentColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Modifier order matters here: background comes first so white fills behind the scaffold insets,
 * padding(innerPadding) is applied before verticalScroll so the insets stay fixed outside the
 * scrolling viewport, and padding(24.dp) comes after it so the 24dp margin belongs to the scrolled
 * content and moves with the text. rememberScrollState keeps the position across recompositions
 * but not when this lambda leaves composition.
 */
val TermsConditionContent = @Composable { innerPadding: PaddingValues ->
Column(
    modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
        .padding(innerPadding)
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
) {
    // The effective date is a hard-coded string, so it has to be updated by hand whenever the
    // terms below change.
    Text(
        text = "Effective Date: 21/02/2025",
        fontSize = 16.sp,
        color = Color.Black,
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Medium
    )

    // Vertical rhythm used throughout: 24dp under the date, 32dp before each heading, 12dp between
    // a heading and its body, and 40dp at the very end.
    Spacer(modifier = Modifier.height(24.dp))

    // The introduction uses a 28sp line height, while the section bodies use 26sp, which sets it
    // apart visually.
    Text(
        text = "Welcome to Nearlink.example. By accessing or using our location-based networking platform, you agree to be bound by these Terms & Conditions. Please read them carefully.",
        fontSize = 17.sp,
        color = Color.DarkGray,
        textAlign = TextAlign.Justify,
        lineHeight = 28.sp
    )

    // Together with the 24dp bottom padding of the Column, this leaves a clear gap between the
    // introduction and the first heading.
    Spacer(modifier = Modifier.height(32.dp))

    // Section numbers are part of the literal strings, so inserting or removing a section means
    // renumbering every later heading by hand. AccentColor is fully opaque red. All
    // eleven headings repeat this style, so a style change must be made in each one.
    Text("1. Account Registration & Responsibility", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    // The 12dp gap keeps each heading visually tied to its own body, compared with the 32dp gap
    // that separates sections.
    Spacer(modifier = Modifier.height(12.dp))

    // Bullets are literal characters joined by "\n" inside a single Text, so a wrapped bullet
    // continues at the left edge instead of indenting under its first word. Bulleted bodies use
    // TextAlign.Start, while prose bodies use Justify.
    Text(
        text = "• You must provide accurate, complete, and up-to-date information during registration.\n" +
               "• You are fully responsible for maintaining the confidentiality of your account credentials (username and password).\n" +
               "• You agree to notify us immediately of any unauthorized use of your account.\n" +
               "• We reserve the right to suspend or terminate accounts that provide false information or violate these terms.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Start
    )

    Spacer(modifier = Modifier.height(32.dp))

    // Section 2 follows the same heading, 12dp gap and body pattern as every other section.
    Text("2. Acceptable Use & Community Guidelines", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // The first line is a lead-in sentence without a bullet, so only the lines after it are list
    // items.
    Text(
        text = "You agree to use Nearlink.example responsibly and respectfully. Prohibited activities include:\n" +
               "• Posting or sharing harmful, illegal, offensive, or inappropriate content\n" +
               "• Engaging in hate speech, harassment, bullying, or threats\n" +
               "• Impersonating others or misrepresenting your identity or affiliation\n" +
               "• Spamming, scamming, or distributing malware\n" +
               "• Interfering with the platform's operation or other users' experience",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Start
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("3. Content Ownership & License", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    Text(
        text = "• You retain ownership of the content you upload (photos, videos, messages, profile information).\n" +
               "• By posting content, you grant Nearlink.example a worldwide, non-exclusive, royalty-free license to use, display, modify, and distribute it as needed to operate and improve the platform.\n" +
               "• You are solely responsible for the content you post and must not upload material that infringes copyright, trademark, or other rights.\n" +
               "• We reserve the right to remove any content that violates these terms or community guidelines without prior notice.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Start
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("4. Privacy & Data Usage", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // This section refers to a Privacy Policy but only mentions it in text and does not link to
    // it; nothing on this page is clickable.
    Text(
        text = "Your privacy matters to us. All personal data and location information is handled in accordance with our Privacy Policy. By using Nearlink.example, you consent to the collection and use of your data as described therein.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Justify
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("5. Location Services", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // Justify stretches every line of a wrapped paragraph except the last, so short final lines
    // stay left-aligned.
    Text(
        text = "Nearlink.example uses your location (with your permission) solely to provide core features such as discovering nearby businesses, services, and users within your selected radius. Your precise location is never shared publicly beyond your chosen visibility settings.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Justify
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("6. Termination & Account Deletion", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    Text(
        text = "• We may suspend or terminate your account at any time for violations of these terms.\n" +
               "• You may delete your account permanently through your profile settings at any time.\n" +
               "• Upon deletion, your data will be removed in accordance with our Privacy Policy.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Start
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("7. Limitation of Liability", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    Text(
        text = "Nearlink.example is provided \"as is\" without warranties of any kind. We are not liable for any indirect, incidental, or consequential damages arising from your use of the platform. You use Nearlink.example at your own risk.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Justify
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("8. Changes to Terms", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    Text(
        text = "We may update these Terms & Conditions from time to time. We will notify you of significant changes via in-app message or email. Your continued use of the platform after such changes constitutes acceptance of the updated terms.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Justify
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("9. Payments & Refund Policy", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // This body is a single paragraph with no line breaks, so it wraps according to the screen
    // width.
    Text(
        text = "We do not offer any refund policy when you do payment for subscription. All sales are final, and payments are non-refundable.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Justify
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("10. Subscription Fees & Pricing", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // The monthly prices for both account types live only in this string, so a price change must
    // be edited here as well as anywhere else the app shows or charges a fee.
    Text(
        text = "Access to premium platform features is subject to a monthly subscription fee as follows:\n" +
               "• Business Accounts: ₹30 per month + applicable GST\n" +
               "• Customer Accounts: ₹5 per month + applicable GST\n" +
               "Fees are billed in advance on a recurring monthly basis and are subject to change with prior notification.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Start
    )

    Spacer(modifier = Modifier.height(32.dp))

    Text("11. Contact Us", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AccentColor)

    Spacer(modifier = Modifier.height(12.dp))

    // The "\n\n" pairs add blank lines around the contact line, and TextAlign.Center centers each
    // line on its own within the body.
    Text(
        text = "If you have any questions about these Terms & Conditions, please contact us at:\n\n" +
               "support@nearlink.example\n\n" +
               "We aim to respond within 48 hours.",
        fontSize = 16.sp,
        color = Color.DarkGray,
        lineHeight = 26.sp,
        textAlign = TextAlign.Center
    )

    // Beyond the 24dp bottom padding, this gives 64dp of space below the last line when the page
    // is scrolled to the end, so the text does not sit at the bottom edge.
    Spacer(modifier = Modifier.height(40.dp))
}
}
