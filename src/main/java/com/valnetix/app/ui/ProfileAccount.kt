/*
 * Shows and edits the signed-in account's profile. One effect loads the profile into a set of
 * remembered string states, the lazy list's items edit those same states, and saveProfile later
 * reads them to build a multipart upload. Location takes a separate path: the confirm dialog calls
 * loadLocation, which fills latitude and longitude and raises isLocationFetched, and a second
 * effect keyed on that flag sends the position and then lowers the flags again. Picked photo and
 * video URIs stay in state until a save copies their bytes into cache files for upload.
 */
package com.valnetix.app.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.CountryCodeMenuContent
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.app.ui.theme.UserProfile
import com.valnetix.app.ui.theme.loadLocation
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Built on first access and then shared by the screen and saveProfile, so every call in this file
 * goes through one service instance.
 */
private val chatService by lazy {
    ApiClient.getClientForChat().create(ChatApiService::class.java)
}

/** The account's profile as one lazy list: media pickers, the form with save, and the location section. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileAccount(navController: NavController, myId: String, token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // With no stored table source, the requests go out with the type "user".
    val myType = UserCacheManager.getInstance(context).getTableSource() ?: "user"
    // A non-numeric myId becomes 0, e.g. "12a" gives 0, and that 0 is then sent as my_id.
    val myIdInt = myId.toIntOrNull() ?: 0
    // The country menu offers only this one pair, and CountryCodeMenuContent receives the list as
    // given.
    val countryCodes = listOf("India" to "91")

    val user = remember { mutableStateOf<UserProfile?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Each List(4) holds four separate MutableState objects, remembered once, and destructuring
    // hands them out by position, so reordering the names on the left changes which field each
    // state feeds.
    val (name, username, email, mobile) = remember { List(4) { mutableStateOf("") } }
    val (countryCode, work, gender, age) = remember { List(4) { mutableStateOf("") } }
    val (latitude, longitude) = remember { List(2) { mutableStateOf("") } }
    // All four start false. isLocationFetched is the flag that loadLocation raises and the
    // location effect lowers.
    val (isSaving, showConfirmDialog, isUpdatingLocation, isLocationFetched) = remember { List(4) { mutableStateOf(false) } }
    val isCountryCodeMenuExpanded = remember { mutableStateOf(false) }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null, which clears any earlier photo choice; the video picker below
    // behaves the same way.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { photoUri.value = it }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { videoUri.value = it }

    // Runs once while this screen stays composed. The fields are filled only when the HTTP call
    // succeeds and the body's success is true, so any other answer leaves user null and keeps the
    // form out of the list.
    LaunchedEffect(Unit) {
        try {
            val response = chatService.getMyProfile(myIdInt, myType, token)
            if (response.isSuccessful && response.body()?.success == true) {
                user.value = response.body()!!.user
                user.value?.let { u ->
                    name.value = u.name; username.value = u.username; email.value = u.email; mobile.value = u.mobile
                    countryCode.value = u.country_code; work.value = u.work; gender.value = u.gender
                    // An age of 0 or below shows as an empty field, e.g. 0 gives "" and 27 gives
                    // "27".
                    age.value = if (u.age > 0) u.age.toString() else ""
                    latitude.value = u.latitude.toString(); longitude.value = u.longitude.toString()
                }
            }
        } catch (e: Exception) {
            // A failed load is only logged, and the screen then shows the list without the form.
            Log.e("ProfileAccount", "Load error", e)
        } finally {
            // Placed in finally, so the spinner ends on success, on a rejected answer and on an
            // exception alike.
            loading.value = false
        }
    }

    // loadLocation raises isLocationFetched when it is done; the fetched position is then sent.
    LaunchedEffect(isLocationFetched.value) {
        // The effect also starts on first composition and restarts when the flag is lowered at its
        // end; both times the flag is false, so it returns here without sending anything.
        if (!isLocationFetched.value) return@LaunchedEffect
        // The message runs in its own coroutine, so this effect goes on to clear the flags without
        // waiting on it.
        val onResult: (String) -> Unit = { msg -> scope.launch { showSnackbarMessage(snackbarHostState, msg) } }
        try {
            // Each value becomes a text/plain body keyed by its field name. Latitude and longitude
            // go as the strings the states hold, e.g. "12.5".
            val parts = mapOf("my_id" to myIdInt.toString(), "my_type" to myType, "token" to token,
                "latitude" to latitude.value, "longitude" to longitude.value)
                .mapValues { it.value.toRequestBody("text/plain".toMediaTypeOrNull()) }
            handleLocationUpdateResult(chatService.updateLocation(parts), onResult)
        } catch (e: Exception) {
            // Any exception from building the parts or from the call goes to the error handler
            // instead of escaping the effect.
            handleLocationUpdateError(e, onResult)
        }
        // Reached after both paths, so the busy flag and the trigger are reset whether or not the
        // update succeeded. Lowering isLocationFetched lets the next confirm raise it again.
        isUpdatingLocation.value = false
        isLocationFetched.value = false
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("My Profile", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (loading.value) {
            // Shown until the load effect's finally runs.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AccentColor) }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // The media item gets the same photoUri and videoUri states that are passed to the
                // form below, so a pick made there is what a save uploads.
                item { with(EditMyProfileMediaItem(imagePicker, photoUri, user, videoPicker, videoUri)) { Content() } }
                item {
                    // Read here, inside the item's composable content, and handed to the menu.
                    val focusManager = LocalFocusManager.current
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        // The label shows the state directly, so an empty code reads "Country
                        // code: +".
                        TextButton(onClick = { isCountryCodeMenuExpanded.value = true }) { Text("Country code: +${countryCode.value}", color = AccentColor) }
                        DropdownMenu(expanded = isCountryCodeMenuExpanded.value, onDismissRequest = { isCountryCodeMenuExpanded.value = false }) {
                            CountryCodeMenuContent(countryCodes, focusManager, countryCode, isCountryCodeMenuExpanded)
                        }
                    }
                }
                // A profile that did not load leaves the form out, so no save can send its empty fields.
                if (user.value != null) editMyProfileItemContent(
                    scope, context, myIdInt, myType, token, name, username, email, mobile, countryCode, work, gender, age,
                    isSaving, photoUri, videoUri, snackbarHostState, latitude, longitude, showConfirmDialog, isUpdatingLocation
                )
            }
        }
    }

    // Drawn outside the Scaffold, above the whole screen. Confirm closes the dialog and marks the
    // update as busy before loadLocation starts, so the busy state is already set when the fetched
    // position triggers the send.
    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog.value = false
                    isUpdatingLocation.value = true
                    loadLocation(context, latitude, longitude, isLocationFetched)
                }) { Text("Update") }
            },
            dismissButton = { TextButton(onClick = { showConfirmDialog.value = false }) { Text("Cancel") } },
            title = { Text("Update Location") },
            text = { Text("Replace your saved location with your current position?") }
        )
    }
}

/** Sends the form as one multipart request, as EditMyProfile's save does; reports the answer and clears isSaving. */
internal suspend fun saveProfile(
    context: Context, myIdInt: Int, myType: String, token: String,
    name: MutableState<String>, username: MutableState<String>, mobile: MutableState<String>, countryCode: MutableState<String>,
    work: MutableState<String>, gender: MutableState<String>, age: MutableState<String>,
    photoUri: MutableState<Uri?>, videoUri: MutableState<Uri?>,
    scope: CoroutineScope, snackbarHostState: SnackbarHostState, isSaving: MutableState<Boolean>
) {
    // Clears isSaving before showing the message. The message runs in its own coroutine, so the
    // caller is not held until it finishes.
    val onResult: (String) -> Unit = { msg ->
        isSaving.value = false
        scope.launch { showSnackbarMessage(snackbarHostState, msg) }
    }
    try {
        // FORM sets multipart/form-data, so each part added below is one named form field.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Ten text parts are sent even when empty, e.g. an age field left blank goes as an empty
        // "age" value.
        listOf("my_id" to myIdInt.toString(), "my_type" to myType, "token" to token, "name" to name.value,
            "username" to username.value, "mobile" to mobile.value, "country_code" to countryCode.value,
            "work" to work.value, "gender" to gender.value, "age" to age.value
        ).forEach { (key, value) -> mb.addFormDataPart(key, value) }
        // Copying a URI reads a content stream and writes a file, both blocking work, so it runs
        // on the IO dispatcher. A part is added only for a URI that is set, so a save with no
        // picks sends the text fields alone.
        withContext(Dispatchers.IO) {
            // A random UUID in each name gives every upload a distinct file name.
            photoUri.value?.let { mb.addFormDataPart("photo", "profile_${UUID.randomUUID()}.jpg", copyToCache(context, it, "image/jpeg")) }
            videoUri.value?.let { mb.addFormDataPart("video", "video_${UUID.randomUUID()}.mp4", copyToCache(context, it, "video/mp4")) }
        }
        // An exception from copying or from the call lands in the catch below, so both outcomes
        // are handed a handler together with onResult.
        handleProfileUpdateResult(chatService.updateProfileMedia(mb.build()), onResult)
    } catch (e: Exception) {
        handleProfileUpdateError(e, onResult)
    }
}

/** A picker result is a content URI; its bytes are copied to a cache file to be uploaded. */
internal fun copyToCache(context: Context, uri: Uri, type: String) = File(context.cacheDir, "upload_${UUID.randomUUID()}").also { file ->
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
}.asRequestBody(type.toMediaTypeOrNull())

suspend fun showLocationPermissionSnackbar(snackbarHostState: SnackbarHostState) {
    // A fixed message for a missing location permission. As a suspend function, it must be called
    // from a coroutine.
    showSnackbarMessage(snackbarHostState, "Location permission is needed to update your location")
}
