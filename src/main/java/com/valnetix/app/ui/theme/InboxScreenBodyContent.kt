/*
 * Draws the inbox body inside the scaffold's padding, scaled by the scale state. It shows exactly
 * one of three views: the error, an empty view, or the conversation list. Because it reads
 * apiError, debugInfo and the snapshot list during composition, a change to any of them recomposes
 * this body.
 */
package com.valnetix.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.navigation.NavController

internal class InboxScreenBodyContent(
    private val scale: State<Float>,
    private val conversations: SnapshotStateList<Conversation>,
    private val navController: NavController,
    private val myId: String,
    private val token: String,
    private val myType: String,
    private val apiError: MutableState<String?>,
    private val debugInfo: MutableState<String?>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The background comes before padding and scale, so it fills the whole area unscaled. Only
        // the padded content inside is scaled.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundColor)
                .padding(paddingValues)
                .scale(scale.value),
            contentAlignment = Alignment.TopStart
        ) {
            val error: String? = apiError.value
            // An error wins over data: while apiError is set, the list is hidden even if
            // conversations has items. EmptyView appears only when there is no error and the list
            // is empty.
            when {
                error != null -> {
                    ErrorView(error, debugInfo.value)
                }

                conversations.isEmpty() -> {
                    EmptyView()
                }

                else -> {
                    ConversationList(
                        conversations,
                        navController,
                        myId,
                        token,
                        myType
                    )
                }
            }
        }
    }
}
