/*
 * Renders a fixed privacy policy as one scrollable white page inside whatever padding the host
 * supplies. Content flows top to bottom through a single Column: a centered date line, an intro
 * paragraph, then ten numbered sections, each built as a heading Text, a 12dp gap, a body Text and
 * a 32dp gap. Nothing is read from state, resources or arguments other than the padding, so every
 * recomposition produces the same tree.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valnetix.app.ui.theme.AccentColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless policy screen. Because of the operator invoke, callers write
 * PrivacyPolicyContent(innerPadding) as if it were a composable function. All text is fixed in
 * code, so changing the wording means editing the string literals.
 */
object PrivacyPolicyContent {

    /**
     * innerPadding is the only input. It is applied inside the white background, so white still
     * fills the area it reserves, such as the region under bars.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {

        // Modifier order matters here. fillMaxSize bounds the viewport so verticalScroll has a
        // finite height to scroll within. The background comes before the inset padding so white
        // covers the whole screen. The inset padding comes before verticalScroll so content
        // scrolls only inside the insets. The final 24dp padding sits inside the scrolled content,
        // so the margin scrolls away with the text instead of staying fixed. rememberScrollState
        // keeps the position across recompositions and, being saveable, across configuration
        // changes.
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
            // Column centering only shows on children narrower than the available width. This
            // short line is centered by that and also by its own TextAlign.
            Text(
                text = "Effective Date: 21/02/2025",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // Spacing rhythm for the page: 24dp after the date, 32dp between blocks, 12dp between
            // a heading and its body, and 40dp at the very end.
            Spacer(modifier = Modifier.height(24.dp))

            // Intro
            Text(
                text = "At Meetlocal.example, your privacy and security are our top priorities. This Privacy Policy explains how we collect, use, protect, and handle your personal information when you use our location-based networking platform.",
                color = Color.DarkGray,
                fontSize = 17.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 28.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Sections
            Text(
                "1. Information We Collect",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The small 12dp gap ties each heading to its body, while the larger 32dp gaps
            // separate sections, so the page reads as heading and body pairs.
            Spacer(modifier = Modifier.height(12.dp))
            // Bullets are plain "•" characters joined with "\n" in one string rather than separate
            // Texts, so a new item means adding a literal with its own line break. The last item
            // has no trailing "\n", which avoids an empty line at the end. TextAlign.Start keeps
            // wrapped bullet lines from being stretched the way Justify would stretch them.
            Text(
                "• Personal Information: Name, username, email address, phone number, age, gender, and profile photo (optional).\n" +
                        "• Account Credentials: Passwords are securely hashed and never stored in plain text.\n" +
                        "• Location Data: Precise latitude and longitude only when you grant permission — used solely to show nearby users and businesses within your chosen radius.\n" +
                        "• User Content: Profile details, posts, messages, photos, and videos you upload.\n" +
                        "• Device & Usage Data: IP address, device type, operating system, browser information, and activity logs for security and improvement purposes.\n" +
                        "• Cookies & Analytics: Small data files to improve performance, remember preferences, and analyze usage patterns.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Start,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Headings pass their text positionally and set no textAlign. A heading that fits on
            // one line is centered by the Column, while one that wraps spans the full width and
            // aligns to the start.
            Text(
                "2. How We Use Your Information",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The first line is a lead-in without a bullet. Each following "\n" starts a new
            // paragraph, so with Start alignment every bullet begins at the left edge.
            Text(
                "We use your information to:\n" +
                        "• Create and manage your account\n" +
                        "• Provide core features like nearby discovery and real-time messaging\n" +
                        "• Personalize your experience and improve recommendations\n" +
                        "• Ensure platform security and prevent fraud\n" +
                        "• Provide customer support and respond to inquiries\n" +
                        "• Send important updates and, with your consent, promotional notifications\n" +
                        "• Continuously enhance our services and user experience",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Start,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "3. Sharing & Disclosure",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // "\n\n" inserts an empty line, separating the opening statement from the lead-in and
            // its bullet list within one Text.
            Text(
                "We never sell or rent your personal data.\n\n" +
                        "Your information may be shared only in these limited cases:\n" +
                        "• With trusted service providers who help operate our platform (e.g., cloud hosting, analytics) under strict confidentiality agreements\n" +
                        "• When required by law, legal process, or to protect the safety of users and the public\n" +
                        "• In connection with a business transfer, merger, or acquisition (your data would remain protected under this policy)",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Start,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "4. Your Privacy Controls",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Same bullet pattern as the earlier lists: a lead-in line, then "• " items separated
            // by "\n", at 16sp with a 26sp line height.
            Text(
                "You have full control over your data:\n" +
                        "• Edit or delete your profile information anytime\n" +
                        "• Control location sharing and visibility radius in settings\n" +
                        "• Opt out of promotional emails with one click\n" +
                        "• Manage or disable cookies through your browser settings\n" +
                        "• Request data deletion by contacting support",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Start,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "5. Data Security",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Prose sections use Justify. The two literals are joined with + into one paragraph,
            // and the trailing space inside the first literal is the only thing separating the
            // sentences, since + adds no separator.
            Text(
                "We implement industry-standard security measures including encryption, secure servers, and regular audits to protect your information. " +
                        "Messages are end-to-end encrypted, and location data is processed securely without public exposure beyond your chosen radius.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "6. Third-Party Links",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Same prose styling as the security section: 16sp, 26sp line height, justified,
            // DarkGray on the fixed white background.
            Text(
                "Our platform may contain links to external sites. We are not responsible for their privacy practices. " +
                        "We encourage you to review their policies before sharing information.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Heading color comes from AccentColor in the theme, while body and background colors
            // are hard-coded. Changing the accent restyles all ten headings at once, and the page
            // looks the same under a dark theme.
            Text(
                "7. Children's Privacy",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                "Meetlocal.example is not intended for users under 13 years of age. " +
                        "We do not knowingly collect personal information from children. " +
                        "If we become aware of such data, we will delete it immediately.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Section numbers are part of the heading strings, so inserting or removing a section
            // means renumbering every later heading by hand.
            Text(
                "8. Data Retention & Deletion",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each literal except the last ends with a space before its closing quote. Dropping
            // that space would run the two sentences together.
            Text(
                "We retain your personal information only as long as your account is active. " +
                        "If you choose to delete your account, all associated personal data will be permanently erased from our active databases within 90 days from the deletion date.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "9. Policy Updates",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Two literals form one justified paragraph. Justify stretches only wrapped lines, so
            // the final line keeps normal spacing.
            Text(
                "We may update this Privacy Policy periodically. Significant changes will be notified via in-app message or email. " +
                        "Continued use of the platform after changes constitutes acceptance of the updated policy.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                "10. Contact Us",
                color = AccentColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The contact block is the only body text that is centered. The "\n\n" pairs leave an
            // empty line above and below the address line so it stands apart.
            Text(
                "If you have any questions, concerns, or requests regarding your privacy, please contact us at:\n\n" +
                        "support@meetlocal.example\n\n" +
                        "We typically respond within 48 hours.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp
            )

            // This spacer sits inside the 24dp content padding. When scrolled to the end, that
            // leaves 40 + 24 = 64dp of white below the last line before the inset padding.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}
