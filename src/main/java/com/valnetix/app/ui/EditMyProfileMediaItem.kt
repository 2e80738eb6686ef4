/*
 * Draws the media header of a profile editing list: a round photo picker and a round video picker
 * side by side over a vertical gradient. The class only reads the three state holders and only
 * calls the two launchers, so whatever handles picker results must write photoUri or videoUri for
 * the header to change. Because these are MutableState values, reading them during composition
 * makes this item recompose when they are written. Tapping the photo circle or its edit button
 * asks for images only, while tapping the video circle asks for videos only.
 */
package com.valnetix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.valnetix.app.ui.theme.UserProfile
import com.valnetix.app.ui.theme.AccentColor as accentColor
import com.valnetix.app.ui.theme.BackgroundColor as backgroundColor
import com.valnetix.app.ui.theme.PrimaryColor as primaryColor

/**
 * Owns nothing itself; launchers and state are passed in, so the caller keeps them alive across
 * recompositions and receives the picked Uri.
 */
internal class EditMyProfileMediaItem(
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoUri: MutableState<Uri?>,
    private val user: MutableState<UserProfile?>,
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val videoUri: MutableState<Uri?>,
) {
    /**
     * Being an extension on LazyItemScope, Content can only be called from inside a lazy list item
     * block, though the shown body uses nothing from that scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The fixed 220dp height leaves room for the 120dp circles plus their labels, and the
        // gradient runs from white at the top to backgroundColor at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.White, backgroundColor)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Top alignment keeps both circles level, whatever the label text is.
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Profile Photo Selector
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // BottomEnd stacks the 36dp edit button over the lower right edge of the 120dp
                    // photo.
                    Box(contentAlignment = Alignment.BottomEnd) {
                        // A newly picked photo wins over the saved one: if photoUri holds a Uri it
                        // is shown even when user.photo is set, and if both are null the image has
                        // no model to load.
                        val photoModel = photoUri.value ?: user.value?.photo
                        // Clip comes before border and click, so the ring and the tap area follow
                        // the circle; Crop fills the circle without letterboxing, and the null
                        // description leaves it unlabelled for screen readers.
                        SubcomposeAsyncImage(
                            model = photoModel,
                            contentDescription = null,
                            modifier = Modifier
                                .size(120.dp)
                                .clip(CircleShape)
                                .border(4.dp, Color.White, CircleShape)
                                .shadow(8.dp, CircleShape)
                                .clickable { imagePicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                ) },
                            contentScale = ContentScale.Crop
                        )
                        // Starts the same image-only request as tapping the photo, giving two ways
                        // into one picker.
                        FloatingActionButton(
                            onClick = { imagePicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            ) },
                            modifier = Modifier.size(36.dp),
                            shape = CircleShape,
                            containerColor = primaryColor,
                            contentColor = Color.White,
                            content = { Icon(Icons.Default.Edit, contentDescription = null) }
                        )
                    }
                    // The label is fixed and does not reflect whether a new photo was picked.
                    Text("Profile Photo", color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }

                // Video Selector
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // No video thumbnail is drawn; only whether videoUri is null matters, choosing
                    // primaryColor when set and dark gray otherwise, clipped to the circle.
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape)
                            .border(4.dp, Color.White, CircleShape)
                            .shadow(8.dp, CircleShape)
                            .background(if (videoUri.value != null) primaryColor else Color.DarkGray)
                            .clickable { videoPicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                            ) },
                        contentAlignment = Alignment.Center
                    ) {
                        // A check mark replaces the play icon once a video is chosen.
                        Icon(
                            if (videoUri.value != null) Icons.Default.CheckCircle else Icons.Default.PlayArrow, 
                            null, 
                            Modifier.size(40.dp),
                            tint = Color.White
                        )
                    }
                    // Reads the same null test as the fill and icon, so all three switch together
                    // on one recomposition.
                    Text(if (videoUri.value != null) "Video Added" else "Add Video", color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }

}
