package com.valnetix.app.ui.theme

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the chat screen's shared state and draws the incoming-call overlay stacked above the
 * header bar.
 */
private class ChatScreen7(
    private val showIncomingCallOverlay: MutableState<Boolean>,
    private val incomingCallData: MutableState<Bundle?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val otherId: Int,
    private val otherType: String,
    private val context: Context,
    private val cache: UserCacheManager,
    private val myId: Int,
    private val otherName: String,
    private val otherPhoto: String?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val isBlockedByMe: MutableState<Boolean>,
    private val pendingCallType: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val senderType: String,
    private val navController: NavController,
) {
    @Composable
    fun Content() {
        // Column order puts the overlay above the bar, so the bar moves down as the overlay
        // expands.
        Column {
            AnimatedVisibility(
                visible = showIncomingCallOverlay.value,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // Even when the overlay is visible, nothing is drawn while incomingCallData is
                // null. The overlay receives the visibility flag itself, so it can hide itself.
                incomingCallData.value?.let { data ->
                    SdkCallOverlay(data, coroutineScope, token, otherId, otherType, context, showIncomingCallOverlay)
                }
            }

            // Header
            TopAppBar(
                title = @Composable {
                    // The MutableState objects are passed by reference, so any write made in the
                    // title reaches every reader of the same state.
                    ChatScreen72(
                        context,
                        coroutineScope,
                        cache,
                        myId,
                        token,
                        otherId,
                        otherType,
                        otherName,
                        otherPhoto,
                        permissionLauncher,
                        isBlockedByMe,
                        pendingCallType,
                        showMenu,
                        senderType
                    )
                },
                navigationIcon = { ChatScreen73(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White
                ),
                modifier = Modifier.shadow(4.dp)
            )
        }
    }
}
