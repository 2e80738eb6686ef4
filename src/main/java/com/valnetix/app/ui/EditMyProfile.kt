/*
 * Shows a Compose screen where the signed-in account edits its profile and can replace its saved
 * location. A LaunchedEffect loads the profile through the shared chatService and copies it into
 * one state variable per field. Save passes those values to updateProfileToDb, which posts a
 * multipart form on an IO coroutine. It reports one message back on the main thread, and the
 * screen shows that message in a snackbar. Update Location asks for confirmation, reads a fused
 * location fix and hands it to updateLocationToDb, which reports back the same way.
 */
package com.valnetix.app.ui

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.app.ui.theme.UserProfile
import com.valnetix.app.ui.theme.AccentColor as accentColor
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Built on first use and then shared by the profile load, the profile save and the location
 * update.
 */
private val chatService by lazy {
    ApiClient.getClientForChat().create(ChatApiService::class.java)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditMyProfile(navController: NavController, myId: String, token: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val cache = UserCacheManager.getInstance(context)
    // Falls back to "user" when the cache holds no table source. The value is sent as my_type in
    // all three requests.
    val myType = cache.getTableSource() ?: "user"
    // A non-numeric myId becomes 0, and that 0 is still sent as my_id.
    val myIdInt = myId.toIntOrNull() ?: 0

    // Non-null only after a load that succeeded. The Save button checks it, so a failed load keeps
    // saving disabled.
    var user by remember { mutableStateOf<UserProfile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    var isUpdatingLocation by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var countryCode by remember { mutableStateOf("") }
    var work by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    // Coordinates are kept as strings, so they can be shown and sent as form text without
    // conversion.
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    // Null until the user picks a file. A cancelled picker returns null and clears any earlier
    // pick.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var videoUri by remember { mutableStateOf<Uri?>(null) }
    var showConfirmDialog by remember { mutableStateOf(false) }

    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    // Each launcher writes only its own Uri, so a photo pick and a video pick stay independent.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { photoUri = it }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { videoUri = it }

    // Runs once when the screen enters composition. On any failure the fields stay empty and user
    // stays null, which keeps Save disabled. loading is cleared in finally so the spinner never
    // stays up.
    LaunchedEffect(Unit) {
        try {
            // A null token is sent as an empty string, the same as in both update functions.
            val response = chatService.getMyProfile(myIdInt, myType, token ?: "")
            // Both a 2xx status and success == true in the body are required. Otherwise user stays
            // null and the fields stay empty.
            if (response.isSuccessful && response.body()?.success == true) {
                user = response.body()!!.user
                user?.let { u ->
                    name = u.name; username = u.username; email = u.email; mobile = u.mobile; countryCode = u.country_code
                    // An age of 0 or below shows as an empty field instead of "0". For example, 0
                    // gives "" and 27 gives "27".
                    work = u.work; gender = u.gender; age = if (u.age > 0) u.age.toString() else ""
                    // Uses Double.toString, so 12.5 shows as "12.5" and an unset 0.0 shows as
                    // "0.0".
                    latitude = u.latitude.toString(); longitude = u.longitude.toString()
                }
            }
        } catch (e: Exception) {
            Log.e("EditMyProfile", "Load error", e)
        } finally {
            loading = false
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
        if (loading) {
            // The spinner replaces the whole form until the load ends, whether it succeeded or
            // failed.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accentColor) }
        } else {
            // The Scaffold insets are applied first, then the scroll, then the 16dp inner margin,
            // so the margin scrolls with the content.
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Media")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The label only reports whether something is picked. Nothing is uploaded
                    // until Save is pressed.
                    Button(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.weight(1f)) { Text(if (photoUri != null) "Photo selected" else "Change Photo") }
                    Button(onClick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }, modifier = Modifier.weight(1f)) { Text(if (videoUri != null) "Video selected" else "Change Video") }
                }

                SectionHeader("Personal Info")
                AttractiveTextField("Name", name, Icons.Default.Person) { name = it }
                AttractiveTextField("Username", username, Icons.Default.AccountCircle) { username = it }
                // Read-only with a no-op callback, and updateProfileToDb takes no email argument,
                // so email is never sent.
                AttractiveTextField("Email", email, Icons.Default.Email, readOnly = true) {}
                // ifEmpty turns a blank code into null, and AttractiveTextField shows no prefix
                // for null. The code is only displayed here; mobile holds the number without it,
                // and the two are sent as separate fields.
                AttractiveTextField("Mobile", mobile, Icons.Default.Phone, keyboardType = KeyboardType.Phone, prefix = countryCode.ifEmpty { null }) { mobile = it }
                AttractiveTextField("Work", work, Icons.Default.Info) { work = it }
                AttractiveTextField("Gender", gender, Icons.Default.Face) { gender = it }
                // The number keyboard is only an input hint. Any typed text is kept as a string
                // and sent unchecked.
                AttractiveTextField("Age", age, Icons.Default.DateRange, keyboardType = KeyboardType.Number) { age = it }

                SectionHeader("Location")
                // The two coordinates are joined for display, for example "12.5, 77.6". Only the
                // location flow changes them.
                AttractiveTextField("Location", "$latitude, $longitude", Icons.Default.LocationOn, readOnly = true) {}
                // The button only opens the confirmation dialog. It stays disabled while a
                // location request is running, which blocks overlapping requests.
                Button(onClick = { showConfirmDialog = true }, enabled = !isUpdatingLocation, modifier = Modifier.fillMaxWidth()) {
                    if (isUpdatingLocation) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Update Location")
                }

                // The button stays disabled until the profile has loaded, and while saving until
                // onResult fires. The request runs in its own scope, not rememberCoroutineScope, so
                // it is not cancelled if this screen leaves.
                Button(onClick = {
                    isSaving = true
                    updateProfileToDb(context, myIdInt, myType, token, name, username, mobile, countryCode, work, gender, age, latitude, longitude, photoUri, videoUri) { msg ->
                        isSaving = false
                        // onResult runs on the main thread, and showSnackbar suspends, so it is
                        // launched in the screen's scope.
                        scope.launch { snackbarHostState.showSnackbar(msg) }
                    }
                }, enabled = !isSaving && user != null, modifier = Modifier.fillMaxWidth()) {
                    if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Save Changes")
                }
            }
        }
    }

    // The dialog stays composed only while showConfirmDialog is true. Both buttons and an outside
    // dismiss set it back to false.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    isUpdatingLocation = true
                    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener { loc: Location? ->
                        if (loc != null) {
                            // The state is updated before the server call, so the new coordinates
                            // show even if the update then fails.
                            latitude = loc.latitude.toString()
                            longitude = loc.longitude.toString()
                            // isUpdatingLocation is cleared only here after the server replies.
                            // The null-fix branch and the failure listener clear it too, so each
                            // path re-enables the button.
                            updateLocationToDb(context, myIdInt, myType, token, latitude, longitude) { msg ->
                                scope.launch { snackbarHostState.showSnackbar(msg) }
                                isUpdatingLocation = false
                            }
                        } else {
                            // With no fix, the button is re-enabled but no message is shown.
                            isUpdatingLocation = false
                        }
                    }.addOnFailureListener { isUpdatingLocation = false }
                }) { Text("Update") }
            },
            dismissButton = { TextButton(onClick = { showConfirmDialog = false }) { Text("Cancel") } },
            title = { Text("Update Location") },
            text = { Text("Replace your saved location with your current position?") }
        )
    }
}

@Composable
fun SectionHeader(title: String) {
    // Uses the shared accent color and bold 14sp text for every section title.
    Text(text = title, modifier = Modifier.padding(bottom = 4.dp), color = accentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Wraps OutlinedTextField with the screen's shared style. A read-only field gets a grey icon, and
 * a non-null prefix is drawn as bold accent text before the value.
 */
@Composable
fun AttractiveTextField(label: String, value: String, icon: ImageVector, keyboardType: KeyboardType = KeyboardType.Text, readOnly: Boolean = false, enabled: Boolean = true, prefix: String? = null, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        readOnly = readOnly,
        enabled = enabled,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = if (readOnly) Color.Gray else accentColor) },
        prefix = prefix?.let { { Text(it, color = accentColor, fontWeight = FontWeight.Bold) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accentColor, unfocusedContainerColor = Color.White, focusedContainerColor = Color.White)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttractiveDropdown(label: String, value: String, options: List<String>, icon: ImageVector, modifier: Modifier = Modifier, onSelected: (String) -> Unit) {
    // Local to each dropdown instance. Picking an option or dismissing the menu sets it back to
    // false.
    var expanded by remember { mutableStateOf(false) }
    // The text field is read-only, so the value changes only through onSelected. menuAnchor ties the
    // menu's position to this field.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(value = value, onValueChange = {}, readOnly = true, label = { Text(label) },
            leadingIcon = { Icon(icon, null, tint = accentColor) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(unfocusedContainerColor = Color.White))
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Closes the menu after handing the choice to the caller.
            options.forEach { opt -> DropdownMenuItem(text = { Text(opt) }, onClick = { onSelected(opt); expanded = false }) }
        }
    }
}


/**
 * Builds and sends the profile form on a new IO coroutine and reports exactly one message through
 * onResult on the main thread. Picked media is first copied into cacheDir files and recorded in
 * copies. The finally block deletes them whether the request succeeds or throws. Any exception
 * becomes "Network Error: " plus its message.
 */
private fun updateProfileToDb(context: Context, myIdInt: Int, myType: String, token: String?, name: String, username: String, mobile: String, countryCode: String, work: String, gender: String, age: String, latitude: String, longitude: String, photoUri: Uri?, videoUri: Uri?, onResult: (String) -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        val copies = mutableListOf<File>()
        try {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            // The identity fields come first, with a null token sent as "".
            mb.addFormDataPart("my_id", myIdInt.toString()); mb.addFormDataPart("my_type", myType); mb.addFormDataPart("token", token ?: "")
            mb.addFormDataPart("name", name); mb.addFormDataPart("username", username); mb.addFormDataPart("mobile", mobile); mb.addFormDataPart("country_code", countryCode)
            mb.addFormDataPart("work", work); mb.addFormDataPart("gender", gender); mb.addFormDataPart("age", age)

            // Each copy gets a random UUID name, so repeated saves never overwrite each other. The
            // file is added to copies before the copy starts, so it is removed even if copying
            // throws.
            photoUri?.let { uri ->
                val file = File(context.cacheDir, "profile_${UUID.randomUUID()}.jpg").also { copies += it }
                // The content Uri is read once and streamed into the cache file. use closes both
                // streams.
                context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
                // The part is declared as image/jpeg and named after the cache file, whatever
                // format the picked image has.
                mb.addFormDataPart("photo", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            }
            videoUri?.let { uri ->
                val file = File(context.cacheDir, "video_${UUID.randomUUID()}.mp4").also { copies += it }
                context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
                // Same as the photo part, declared as video/mp4.
                mb.addFormDataPart("video", file.name, file.asRequestBody("video/mp4".toMediaTypeOrNull()))
            }

            // Sends the text fields and any media parts together in one form request.
            val response = chatService.updateProfileMedia(mb.build())
            // Switches to the main thread so onResult can change Compose state safely.
            withContext(Dispatchers.Main) {
                if (response.isSuccessful) {
                    // A 2xx response with success != true shows the server's message, or the
                    // fallback text when there is none.
                    onResult(if (response.body()?.success == true) "Profile updated successfully" else "Error: ${response.body()?.message ?: "Failed to update"}")
                } else {
                    // A non-2xx status is reported by code, for example "Server Error: 500".
                    onResult("Server Error: ${response.code()}")
                }
            }
        } catch (e: Exception) { withContext(Dispatchers.Main) { onResult("Network Error: ${e.message}") } }
        finally { copies.forEach { it.delete() } }
    }
}

/**
 * Sends the coordinates with the identity fields on a new IO coroutine and reports one message on
 * the main thread. No files are involved, so there is nothing to clean up. Exceptions are reported
 * with a "Location Update Error: " prefix.
 */
private fun updateLocationToDb(context: Context, myIdInt: Int, myType: String, token: String?, latitude: String, longitude: String, onResult: (String) -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Each entry is keyed by its form field name and holds the value as a text/plain body.
            val parts = mutableMapOf<String, RequestBody>()
            parts["my_id"] = myIdInt.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            parts["my_type"] = myType.toRequestBody("text/plain".toMediaTypeOrNull())
            parts["token"] = (token ?: "").toRequestBody("text/plain".toMediaTypeOrNull())
            parts["latitude"] = latitude.toRequestBody("text/plain".toMediaTypeOrNull())
            parts["longitude"] = longitude.toRequestBody("text/plain".toMediaTypeOrNull())
            // Only these five fields are sent. The other profile fields are left out of this
            // request.
            val response = chatService.updateLocation(parts)
            withContext(Dispatchers.Main) {
                if (response.isSuccessful) {
                    // Same result rule as the profile save: a 2xx status plus success == true
                    // counts as success, and any other 2xx shows the server's message or the
                    // fallback text.
                    onResult(if (response.body()?.success == true) "Location updated successfully" else "Error: ${response.body()?.message ?: "Failed to update location"}")
                } else {
                    onResult("Server Error: ${response.code()}")
                }
            }
        } catch (e: Exception) { withContext(Dispatchers.Main) { onResult("Location Update Error: ${e.message}") } }
    }
}
