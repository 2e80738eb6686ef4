/*
 * Renders one row of the conversation list and builds its tap action. The tap navigates to the
 * chat screen, packing both parties' ids and types, the token, and the partner's name and photo
 * into the route path. Items and index come from the lazy list, so index must be within items.
 */
package com.valnetix.app.ui.theme

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import java.net.URLEncoder

internal class ConversationListItemContent(
    private val items: List<Conversation>,
    private val navController: NavController,
    private val myId: String,
    private val token: String?,
    private val myType: String?
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val convo: Conversation = items[index]
        // Encoding keeps the name from breaking the route: URLEncoder turns "Ana Li" into "Ana+Li"
        // and a slash into "%2F".
        val encodedPartnerName = URLEncoder.encode(convo.partner_name, "UTF-8")
        val partnerPhoto = convo.partner_photo
        // A null or empty photo yields an empty string, which leaves an empty segment between the
        // name and myType in the route.
        val encodedPartnerPhoto = if (partnerPhoto != null && partnerPhoto.isNotEmpty()) {
            URLEncoder.encode(partnerPhoto, "UTF-8")
        } else {
            ""
        }
        // The lambda is remembered against every value used in the route, so it is rebuilt only
        // when one of them changes.
        val onClick = remember(
            navController,
            myId,
            token,
            convo,
            encodedPartnerName,
            encodedPartnerPhoto,
            myType
        ) {
            {
                navController.navigate(
                    "chat_screen/$myId/$token/${convo.partner_id}/" +
                            "$encodedPartnerName/$encodedPartnerPhoto/$myType/${convo.partner_type}"
                )
            }
        }
        ConversationRow(convo, onClick)
    }
}
