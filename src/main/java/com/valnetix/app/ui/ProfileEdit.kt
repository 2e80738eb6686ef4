/*
 * Edits name, work and age, and uploads them together with a new photo and video. One effect fills
 * the three text states from the stored profile and sets loaded, while the pickers hold the chosen
 * URIs. The Save button checks that both files are chosen, copies them to cache files on the IO
 * dispatcher and sends everything in a single updateProfile call. Save stays disabled until the
 * load has produced a user, and also while an upload runs.
 */
package com.valnetix.app.ui

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.UserCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Name, work, age, photo and video of the signed-in account, sent together through updateProfile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEdit(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Id, type and token come from the local cache rather than from arguments, so this screen
    // needs no navigation parameters.
    val cache = UserCacheManager.getInstance(context)
    val myId = cache.getUserId()
    val myType = cache.getTableSource() ?: "user"
    // A missing token is sent as an empty string.
    val token = cache.getToken().orEmpty()
    // Remembered, so the service is created once for this composition and not again on each
    // recomposition.
    val chatService = remember { ApiClient.getClientForChat().create(ChatApiService::class.java) }

    var name by remember { mutableStateOf("") }
    var work by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var videoUri by remember { mutableStateOf<Uri?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    // Becomes true only when the load yields a user, and it gates the Save button.
    var loaded by remember { mutableStateOf(false) }
    // A cancelled pick returns null and clears the earlier choice; the video picker behaves the
    // same way.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { photoUri = it }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { videoUri = it }

    LaunchedEffect(Unit) {
        try {
            // There is no status check: any answer whose body carries a user fills the fields, and
            // a body without one leaves loaded false and Save disabled.
            chatService.getMyProfile(myId, myType, token).body()?.user?.let { u ->
                name = u.name; work = u.work; age = if (u.age > 0) u.age.toString() else ""
                loaded = true
            }
        } catch (e: Exception) {
            // Only logged, so a failed load leaves the fields empty and Save disabled for as long
            // as this screen stays composed.
            Log.e("ProfileEdit", "Load error", e)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Edit Profile", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AttractiveTextField("Name", name, Icons.Default.Person) { name = it }
            AttractiveTextField("Work", work, Icons.Default.Build) { work = it }
            // The number keyboard affects input only; age stays a string and is sent exactly as
            // typed.
            AttractiveTextField("Age", age, Icons.Default.DateRange, keyboardType = KeyboardType.Number) { age = it }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // ImageOnly and VideoOnly limit each picker to its own kind of media, and the
                // labels only show whether a choice is held.
                Button(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.weight(1f)) { Text(if (photoUri != null) "Photo selected" else "Choose Photo") }
                Button(onClick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }, modifier = Modifier.weight(1f)) { Text(if (videoUri != null) "Video selected" else "Choose Video") }
            }
            // updateProfile takes both files, so both must be picked before saving.
            Button(onClick = {
                val photo = photoUri; val video = videoUri
                if (photo == null || video == null) {
                    // The photo and video were read into locals first, so the check and the upload
                    // below use the same two non-null URIs even if a picker result arrives in the
                    // meantime.
                    scope.launch { showSnackbarMessage(snackbarHostState, "Choose a photo and a video") }
                    // Leaves only the onClick lambda, and isSaving stays false.
                    return@Button
                }
                isSaving = true
                scope.launch {
                    // Every outcome is handed onResult, which clears isSaving and shows the
                    // message in its own coroutine.
                    val onResult: (String) -> Unit = { msg -> isSaving = false; scope.launch { showSnackbarMessage(snackbarHostState, msg) } }
                    try {
                        // Both copies run on the IO dispatcher before the call, and the resulting
                        // pair is split into two request bodies.
                        val (photoBody, videoBody) = withContext(Dispatchers.IO) { copyToCache(context, photo, "image/jpeg") to copyToCache(context, video, "video/mp4") }
                        // The parts are positional and the text ones share a type, so their order
                        // must match updateProfile's parameters. The file names are fixed, so
                        // every photo goes as photo.jpg and every video as video.mp4.
                        handleProfileUpdateResult(chatService.updateProfile(
                            myId.toString().toRequestBody(), myType.toRequestBody(), token.toRequestBody(),
                            name.toRequestBody(), work.toRequestBody(), age.toRequestBody(),
                            MultipartBody.Part.createFormData("photo", "photo.jpg", photoBody),
                            MultipartBody.Part.createFormData("video", "video.mp4", videoBody)
                        ), onResult)
                    } catch (e: Exception) {
                        // Exceptions from the copy or from the call land here.
                        handleProfileUpdateError(e, onResult)
                    }
                }
            }, enabled = !isSaving && loaded, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AccentColor)) {
                // isSaving also disables the button, so a second tap cannot start another upload
                // while this one runs.
                if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Save Changes")
            }
        }
    }
}
