/*
 * Draws the chat screen's top bar as a Compose row with the partner's avatar, name and status line
 * on the left, then video-call, voice-call and overflow-menu buttons. The class takes all its
 * inputs as constructor values and shared MutableState holders, and its operator invoke makes an
 * instance callable like a composable function. Each call button checks runtime permissions first:
 * if they are granted it calls startCall directly, and otherwise it stores the wanted call kind in
 * pendingCallType and launches the permission request. The block flag and the menu-open flag are
 * the same MutableState objects that are passed on to the dropdown content, so changes made there
 * show up in this bar.
 */
package com.valnetix.app.ui.theme

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.valnetix.app.ServerAddress
import kotlinx.coroutines.CoroutineScope

// Top bar content of the chat screen: partner avatar, name, status, call buttons and menu
internal class ChatTopBarContent(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val cache: UserCacheManager,
    private val myId: Int,
    private val token: String?,
    private val otherId: Int,
    private val otherType: String?,
    private val otherName: String,
    private val otherPhoto: String?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val isBlockedByMe: MutableState<Boolean>,
    private val pendingCallType: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val senderType: String?
) {

    /**
     * Being an operator invoke, this is called as chatTopBarContent() inside a composable, and it
     * reads its state on each recomposition.
     */
    @Composable
    operator fun invoke() {

        // The end padding of 4 dp keeps the menu icon off the bar's edge, and the weighted profile
        // row takes all the width the three buttons leave free.
        Row(
            Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically
        ) {

            // 1. PROFILE AREA
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {

                // Picks the avatar source in order: a null or empty photo gives the fixed default
                // image, a value starting with "http" is used as it is, and anything else is
                // treated as a relative path on the server, so "a.jpg" becomes the server base
                // plus "/a.jpg".
                val photoUrl = when {
                    otherPhoto.isNullOrEmpty() -> ServerAddress.of("https://messenger.example/uploadwebphoto/logocf1.png")
                    // The null-or-empty case is handled first, so otherPhoto is known to be
                    // non-null here and can be used without a null check.
                    otherPhoto.startsWith("http") -> otherPhoto
                    else -> ServerAddress.of("https://messenger.example/$otherPhoto")
                }

                // The image is clipped to a circle before the border is drawn, so the 2 dp white
                // ring follows the round edge.
                AsyncImage(
                    model = photoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .border(2.dp, Color.White, CircleShape),
                    contentScale = ContentScale.Crop
                )

                Spacer(Modifier.width(12.dp))

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = otherName,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Reading through the delegate subscribes this composable to isBlockedByMe, so
                    // the status line redraws when the menu changes the block state.
                    val blocked by isBlockedByMe

                    // Unless the partner is blocked, the status always reads "Online".
                    Text(
                        if (blocked) "Blocked" else "Online",
                        color = if (blocked) Color.Red else Color(0xFF4CAF50),
                        fontSize = 11.sp
                    )
                }
            }

            // 2. BUTTONS
            IconButton(onClick = {
                val hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

                if (hasAudio && hasCamera) {
                    // The final true argument selects a video call, which needs both microphone
                    // and camera.
                    startCall(context, coroutineScope, cache, myId, token, otherId, otherType, otherName, otherPhoto, true)
                } else {
                    // Records that the pending request was for video, because launching the
                    // permission request carries no call type of its own.
                    pendingCallType.value = true
                    permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                }

            }) { Icon(Icons.Default.Videocam, "Video call") }

            // A voice call needs only the microphone, so the camera permission is not checked
            // here.
            IconButton(onClick = {
                val hasAudio =
                    (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED)
                if (hasAudio) startCall(
                    context,
                    coroutineScope,
                    cache,
                    myId,
                    token,
                    otherId,
                    otherType,
                    otherName,
                    otherPhoto,
                    false
                )
                else {
                    // False marks the pending request as a voice call, the counterpart of the true
                    // set by the video button.
                    pendingCallType.value = false
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO
                        )
                    )
                }
            }) { Icon(Icons.Default.Call, "Voice call") }

            // MENU
            Box(contentAlignment = Alignment.TopStart) {

                // This only opens the menu; it is closed again through onDismissRequest or by the
                // menu content, which receives the same showMenu state.
                IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, "More options") }

                // The TopStart Box anchors the dropdown to the menu icon's position.
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false },
                    modifier = Modifier.background(Color.White)
                ) {
                    // The dropdown content gets the same isBlockedByMe and showMenu holders, so
                    // block changes and closing the menu made there reach this bar.
                    ChatScreenMenuContent(
                        coroutineScope = coroutineScope,
                        myId = myId,
                        token = token,
                        otherId = otherId,
                        otherType = otherType,
                        context = context,
                        isBlockedByMe = isBlockedByMe,
                        showMenu = showMenu,
                        senderType = senderType
                    )
                }
            }
        }
    }
}
