/*
 * Draws the incoming-call banner from the offer Bundle held in shared state and lets the user
 * decline or accept it. Both buttons clear the shared overlay flag. Decline then sends a "decline"
 * call signal on the given coroutine scope with the token and the other party's id and type.
 * Accept opens IncomingCallActivity with the offer's extras plus a Boolean video flag. The banner
 * reads incomingCallData when it composes, so the Bundle must be set before the overlay flag turns
 * it on.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IncomingCallOverlayContent(
    private val incomingCallData: MutableState<Bundle?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val otherId: Int,
    private val otherType: String,
    private val context: Context,
    private val showIncomingCallOverlay: MutableState<Boolean>
) {
    /**
     * Being an extension of AnimatedVisibilityScope, this can only be invoked from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val data = incomingCallData.value
        // With no Bundle or no sender_name the banner says "Incoming Call from User".
        val callerName = data?.getString("sender_name") ?: "User"
        // Only the exact text "true" counts as video; a missing Bundle, a missing key or "True"
        // all give a voice call, so the Call icon shows and decline sends "false".
        val isVideo = data?.getString("is_video") == "true"

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF1A1A1A),
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start // Pushes text/buttons left
            ) {
                Icon(
                    if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                    null,
                    tint = Color.White
                )

                Spacer(Modifier.width(12.dp))

                Text(
                    "Incoming Call from $callerName",
                    color = Color.White,
                    modifier = Modifier.weight(1f), // Allows text to fill space
                    fontSize = 14.sp
                )

                // The overlay is hidden before the signal coroutine starts, so the banner goes
                // away even if sending is slow or fails; the three empty strings fill the
                // remaining arguments.
                TextButton(onClick = {
                    showIncomingCallOverlay.value = false
                    coroutineScope.launch {
                        getChatService().sendCallSignal(
                            token,
                            otherId,
                            otherType,
                            "decline",
                            isVideo.toString(),
                            "",
                            "",
                            ""
                        )
                    }
                }) { Text("Decline", color = Color.Red) }
            Button(
                onClick = {
                    context.startActivity(Intent(context, IncomingCallActivity::class.java).apply {
                        // Reads the state again at click time; the extras are copied first so the
                        // Boolean put below replaces the copied is_video text.
                        incomingCallData.value?.let { putExtras(it) }
                        // The offer carries is_video as the text "true"; the call screen reads a Boolean.
                        putExtra("is_video", isVideo)
                        putExtra("is_incoming", true)
                        // Needed when context is not an Activity, since starting an activity from
                        // another context requires a new task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                    showIncomingCallOverlay.value = false
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) { Text("Accept", color = Color.White) }
            }

        }
    }
}
