/*
 * Renders a static, scrollable "about" page as one composable whose only state is its scroll
 * position. Content runs top to bottom in a single centred column: a headline, two justified intro
 * paragraphs, two bulleted sections with red headings, a closing statement, a bordered notice card
 * and a call to action. Fixed-height spacers separate these blocks. The caller passes in the inner
 * padding of the surrounding layout, and every string is hard-coded here, so changing the copy
 * means editing this function.
 */
package com.valnetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads nothing but innerPadding, so each recomposition emits the same tree and keeps only the
 * remembered scroll offset.
 */
@Composable
fun AboutUsContent(innerPadding: PaddingValues) {
    // Modifier order matters here. The background fills the full size, including the area under
    // innerPadding. innerPadding sits outside verticalScroll, so the scrolling viewport stays
    // clear of the outer bars. The trailing 24.dp padding sits inside the scroll, so it moves with
    // the content instead of staying fixed at the edges.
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
        // The column centres each child horizontally, and TextAlign.Center also centres any
        // wrapped lines within this headline.
        Text(
            text = "Your Local Business Discovery Platform",
            color = Color.Black,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Body paragraphs use 17.sp text with a 28.sp line height, about 1.65 times the font size
        // (28 / 17 ≈ 1.65), and justified alignment; the second paragraph repeats this styling.
        Text(
            text = "Nearbyhub.example is a powerful location-based networking platform designed to connect businesses with customers in their local area through seamless B2B (business-to-business) and B2C (business-to-consumer) interactions.",
            color = Color.DarkGray,
            fontSize = 17.sp,
            textAlign = TextAlign.Justify,
            lineHeight = 28.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = "We make it easy for customers to discover nearby shops, service providers, clinics, schools, and professionals — all on an interactive map with rich profiles, photos, videos, and direct chat capabilities.",
            color = Color.DarkGray,
            fontSize = 17.sp,
            textAlign = TextAlign.Justify,
            lineHeight = 28.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Both section headings share 22.sp bold red styling, so a change here should be mirrored
        // in the other heading.
        Text(
            text = "For Customers",
            color = Color.Red,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(12.dp))

        // trimIndent drops the first and last blank lines of the raw string and removes the common
        // indent, so each bullet starts at column zero. The bullets are plain characters, so
        // wrapped lines do not hang-indent under them. TextAlign.Start keeps this block
        // left-aligned even though the column centres it.
        Text(
            text = """
                • Instantly find local shops, clinics, salons, restaurants, repair services, and professionals near you
                • View real photos, short videos, services offered, pricing, and contact details
                • Chat directly with businesses to ask questions or book appointments
                • Compare options easily and make confident choices
                • Discover trusted local providers you might have never found otherwise
            """.trimIndent(),
            color = Color.DarkGray,
            fontSize = 16.sp,
            textAlign = TextAlign.Start,
            lineHeight = 26.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        Text(
            text = "For Businesses & Service Providers",
            color = Color.Red,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Built the same way as the customer list, with six bullets instead of five.
        Text(
            text = """
                • Get discovered by customers actively searching in your area
                • Showcase your services, products, portfolio, and promotional videos
                • Receive direct inquiries and respond instantly via chat
                • Build trust with verified location-based visibility
                • Attract new local customers without relying on expensive ads
                • Ideal for retail shops, clinics, freelancers, tutors, restaurants, salons, and all local services
            """.trimIndent(),
            color = Color.DarkGray,
            fontSize = 16.sp,
            textAlign = TextAlign.Start,
            lineHeight = 26.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Medium weight at 18.sp with a 30.sp line height sets this statement apart from the
        // DarkGray body text above.
        Text(
            text = "Nearbyhub.example is an initiative by Example Ventures Private Limited, committed to bridging the gap between local businesses and their customers — making discovery simple, direct, and effective.",
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 30.sp
        )

        Spacer(modifier = Modifier.height(40.dp))

        // Intellectual property notice in a bordered card
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF0FFF4), RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF28A745), RoundedCornerShape(8.dp))
                .padding(16.dp)
        ) {
            // Alignment.Start left-aligns the notice inside the card rather than centring it like
            // the outer column. The Box padding comes after background and border, so the text is
            // inset 16.dp inside the 1.dp outline.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Intellectual Property & Licensing Notice:",
                    color = Color(0xFF1B5E20),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
               // The two literals are joined with +, and the first ends in two newlines, which
               // leaves a blank line between the paragraphs. The escaped quotes keep the quoted
               // phrase inside the string.
               Text(
                    text = "The core concept, innovative logic, and functional frameworks utilized by Nearbyhub.example are the exclusive intellectual property of Alex Morgan, the primary patent holder.\n\n" +
                            "Example Ventures Private Limited operates this service under an authorized, fixed-term commercial license granted by the owner. This \"License-as-a-Service\" agreement is maintained through periodic renewals, permitting the company to utilize these patented functions for a specified duration. All proprietary rights remain strictly vested with Alex Morgan.",
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    color = Color.Black,
                    textAlign = TextAlign.Justify,
                    lineHeight = 22.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(40.dp))

        // The embedded newline always puts the second sentence on its own line, whatever the
        // screen width.
        Text(
            text = "Join the growing community of local businesses and satisfied customers.\nStart connecting today!",
            color = Color.Red,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        // This spacer, plus the inner 24.dp padding, leaves empty space below the last line when
        // the page is scrolled to the bottom.
        Spacer(modifier = Modifier.height(40.dp))
    }
}
