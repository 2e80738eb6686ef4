/*
 * Runs the account signup flow in Jetpack Compose: SignupScreen shows SignupForm until a
 * registration succeeds, then switches to SuccessScreen with the chosen username and photo.
 * SignupForm keeps every field in remembered state, fills latitude and longitude once on entry
 * through isLocationEnabled, a permission request and fetchLocation, and lets the user pick a
 * profile photo. On Create, validateFields must return an empty map before createTempFileFromUri
 * copies the photo to the cache and the whole form goes out as one multipart register request. The
 * work field feeds each edit to SearchBox, which runs performSearch and shows the resulting
 * suggestions in a popup under that field.
 */
package com.valnetix.app.ui.theme

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnetix.app.SearchWorkApiService
import com.valnetix.app.ServerAddress
import com.valnetix.app.ui.fetchSearchSuggestions
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Shows work suggestions in a popup under the work field and reports the picked one through
 * onWorkSelected. workFieldWidth and workFieldHeight are pixel sizes from the field's
 * onSizeChanged. The popup appears only while the caller wants it shown, the last search did not
 * ask to close, and at least one suggestion exists.
 */
@Composable
fun SearchBox(
    showSearchBox: Boolean,
    workFieldWidth: Float,
    workFieldHeight: Float,
    onClose: () -> Unit,
    searchApiService: SearchWorkApiService,
    onWorkSelected: (String) -> Unit,
    query: String
) {
    // Holds the suggestions from the latest finished search. It is remembered, so it lasts across
    // recompositions and is lost only when SearchBox leaves composition.
    val options = remember { mutableStateOf(emptyList<String>()) }
    // Stays null while the last search did not fail. A later successful search sets it back to
    // null.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Set to true after a search that found nothing. It hides the popup even while showSearchBox
    // is true, until a later search returns results.
    val shouldClose = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // The key is query, not showSearchBox, so a search runs for every value of work, including the
    // first empty value and queries shorter than three characters, even while the popup is hidden.
    LaunchedEffect(query) {
        // The search runs in this effect's own scope, so a change of query cancels a search still
        // in flight and only the latest one writes into options, errorMessage and shouldClose.
        performSearch(query, searchApiService, options, errorMessage, shouldClose)
    }

    // Closes the dropdown shortly after a search that produced no suggestions
    LaunchedEffect(options.value, errorMessage.value) {
        // The effect restarts only when the suggestion list or the error message changes by
        // equality. shouldClose is read here but is not a key. Example: a failing search sets
        // errorMessage to "Search failed" with options empty, so the effect runs and closes the
        // dropdown half a second later.
        if (options.value.isEmpty() && (errorMessage.value != null || shouldClose.value)) {
            // If a newer search changes options or errorMessage during this wait, LaunchedEffect
            // cancels this run, so the delay keeps a stale empty result from closing a list that
            // just filled.
            delay(500)
            // The form's onClose sets workDropdownVisible to false and clears focus itself. The
            // popup stays hidden until the next edit of the work field turns visibility back on.
            onClose()
            focusManager.clearFocus()
            Log.d("SearchBox", "Auto-closing dropdown: suggestions=${options.value}, error=${errorMessage.value}")
        }
    }

    // All three conditions must hold. For example, a visible dropdown with 0 options draws
    // nothing, and so does a visible dropdown whose last search set shouldClose.
    if (showSearchBox && !shouldClose.value && options.value.isNotEmpty()) {
        // The y offset is the measured field height in pixels, so the popup opens just below the
        // field. With focusable false the text field keeps keyboard focus, so the user can go on
        // typing while suggestions show.
        Popup(
            alignment = Alignment.TopStart,
            offset = IntOffset(0, workFieldHeight.toInt()),
            onDismissRequest = {
                onClose()
                focusManager.clearFocus()
            },
            properties = PopupProperties(
                focusable = false,
                dismissOnClickOutside = true
            )
        ) {
            // The width arrives in pixels but Modifier.width takes dp, so it is divided by
            // density. Example: 1080 px at density 2.75 gives about 392.7 dp.
            val density = LocalDensity.current
            // heightIn caps the list at 200 dp and verticalScroll scrolls anything taller inside
            // the popup. zIndex keeps the list drawn above its siblings.
            Column(
                modifier = Modifier
                    .width((workFieldWidth / density.density).dp)
                    .background(Color.White)
                    .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState())
                    .zIndex(10f)
            ) {
                // Each suggestion is its own clickable column. The click area covers the text and,
                // below it, the divider.
                options.value.forEachIndexed { index, option ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Setting work through onWorkSelected changes the query, so a new
                                // search starts for the chosen text. The popup still stays closed,
                                // because onClose hides it and only typing shows it again.
                                onWorkSelected(option)
                                onClose()
                                focusManager.clearFocus()
                            }
                            .padding(8.dp)
                    ) {
                        Text(text = option, color = Color.Black)
                        // Dividers go only between rows. With 3 options, lastIndex is 2, so
                        // dividers follow the rows at index 0 and 1.
                        if (index < options.value.lastIndex) {
                            Divider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp,
                                color = Color.LightGray
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One search behind SearchBox through fetchSearchSuggestions: options gets the matching works,
 * errorMessage the failure if the service failed, and shouldClose is set when nothing matches.
 */
suspend fun performSearch(
    query: String,
    searchApiService: SearchWorkApiService,
    options: MutableState<List<String>>,
    errorMessage: MutableState<String?>,
    shouldClose: MutableState<Boolean>
) {
    // Written by the wrapper below when the real service throws. It is read only after
    // fetchSearchSuggestions returns.
    var failure: Exception? = null
    // fetchSearchSuggestions keeps its own failures, so the service call is watched here.
    val watched = object : SearchWorkApiService {
        // The exception is rethrown after it is recorded, so fetchSearchSuggestions sees the same
        // failure it would see from the unwrapped service.
        override suspend fun searchWork(query: String): List<String> =
            try { searchApiService.searchWork(query) } catch (e: Exception) { failure = e; throw e }
    }
    // The third argument is a new state created for this call only. Nothing outside reads it, and
    // only options carries the result back.
    fetchSearchSuggestions(watched, query, mutableStateOf(false), options)
    // An exception with a null message still counts as a failure and shows "Search failed".
    // Without any failure the value becomes null, which clears an error left by an earlier query.
    errorMessage.value = failure?.let { it.message ?: "Search failed" }
    // Tracks the result of this call. Example: 4 suggestions give false, which lets the popup
    // show; 0 suggestions give true, which hides it.
    shouldClose.value = options.value.isEmpty()
}

/**
 * Switches between the form and the success page with local state only, with no navigation between
 * them. All three values are remembered, so they last across recompositions of this screen.
 */
@Composable
fun SignupScreen(navController: NavController, accountType: String) {
    // Starts on the form and flips to false only from the form's onSuccess.
    var isFormScreen by remember { mutableStateOf(true) }
    // Null until a registration succeeds. The success branch shows nothing while it is null.
    var username by remember { mutableStateOf<String?>(null) }
    // Follows every photo picker result, including null when the user cancels, so it always
    // matches the form's current selection.
    var photoUri by remember { mutableStateOf<Uri?>(null) }

    // onSuccess sets username before it turns off isFormScreen, so by the time the success branch
    // composes, username is already set.
    if (isFormScreen) {
        SignupForm(
            navController = navController,
            accountType = accountType,
            onPhotoSelected = { uri -> photoUri = uri },
            onSuccess = {
                username = it
                isFormScreen = false
            }
        )
    } else {
        // Guards the success page: if username were somehow null, the else branch would render
        // nothing instead of crashing.
        username?.let {
            SuccessScreen(
                navController = navController,
                username = it,
                photoUri = photoUri,
                accountType = accountType
            )
        }
    }
}

/**
 * Collects, checks and submits the signup fields. Location is fetched once when the form opens,
 * the photo comes from the system picker, and validateFields runs only when Create is pressed. A
 * valid form uploads the photo and all fields together, and a success reply hands the username to
 * onSuccess.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignupForm(
    navController: NavController,
    accountType: String,
    onPhotoSelected: (Uri?) -> Unit,
    onSuccess: (String) -> Unit
) {
    // Used for toasts, permission checks, the content resolver and the cache directory.
    val context = LocalContext.current
    // The signup upload runs in this scope, so it is cancelled if the form leaves composition.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Defaults to "91", the one code in countryCodes, so the read-only field starts out showing
    // that entry's country name.
    var countryCode by remember { mutableStateOf("91") }
    var countryCodeExpanded by remember { mutableStateOf(false) }
    var mobileNumber by remember { mutableStateOf("") }
    var work by remember { mutableStateOf("") }
    // The placeholder is not one of the three options validateFields accepts, so the form is
    // invalid until a gender is picked.
    var gender by remember { mutableStateOf("Select Gender") }
    var genderExpanded by remember { mutableStateOf(false) }
    var age by remember { mutableStateOf("") }
    var localPhotoUri by remember { mutableStateOf<Uri?>(null) }
    // Both coordinates stay empty strings until some location path finishes. The Create button
    // stays disabled while either one is empty.
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    // Keyed by field name, such as "name" or "photo". It is replaced only when Create is pressed,
    // so editing a field does not clear its error until the next press.
    var errors by remember { mutableStateOf(mapOf<String, String>()) }
    var isLoading by remember { mutableStateOf(false) }
    // Turned on by typing at least 3 characters into the work field and off by SearchBox's
    // onClose.
    var workDropdownVisible by remember { mutableStateOf(false) }
    var locationFetched by remember { mutableStateOf(false) }
    // Attached to the work text field, so it can take focus again when the dropdown opens.
    val workFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Raw pixel size of the work field's box, filled in by onSizeChanged and passed to SearchBox
    // for the popup's width and offset.
    var workFieldWidth by remember { mutableStateOf(0f) }
    var workFieldHeight by remember { mutableStateOf(0f) }

    // Remembered, so the search service is created once per composition of the form and not on
    // every recomposition.
    val searchWorkService = remember { SignupRetrofitClient.createService(SearchWorkApiService::class.java) }

    // Needs at least one of the allowed characters on each side of a single @ and no dot after it.
    // For example "a@b" matches, and "a b@c" does not.
    val emailPattern = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
    // Pairs of country name to dial code, sorted by name. The dropdown lists only the codes, and
    // the country code field shows the name.
    val countryCodes = listOf("India" to "91").sortedBy { it.first }

    // Gets called once the user answers the fine and coarse location permission prompt that the
    // first-run effect starts.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A permission missing from the result map counts as not granted.
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        // Either permission is enough. fetchLocation then asks for high accuracy only when fine
        // location was granted.
        if (fineLocationGranted || coarseLocationGranted) {
            Log.d("SignupScreen", "Location permission granted: fine=$fineLocationGranted, coarse=$coarseLocationGranted")
            scope.launch {
                fetchLocation(context, { lat, lon ->
                    latitude = String.format(Locale.US, "%.8f", lat)
                    longitude = String.format(Locale.US, "%.8f", lon)
                    locationFetched = true
                }, {
                    // On failure, both coordinates become "0.0". That value passes the range
                    // checks in validateFields, so the form can still be submitted.
                    latitude = "0.0"
                    longitude = "0.0"
                    locationFetched = true
                })
            }
        } else {
            // A denied permission ends like a failed fetch: the coordinates are "0.0" and the
            // location step counts as done.
            latitude = "0.0"
            longitude = "0.0"
            locationFetched = true
            Toast.makeText(context, "Location permission denied", Toast.LENGTH_SHORT).show()
            Log.w("SignupScreen", "Location permission denied")
        }
    }

    // Keyed on Unit, so it runs once when the form enters composition. It ends in one of three
    // ways: fetch right away, ask for permission, or fall back to "0.0".
    LaunchedEffect(Unit) {
        // Checks first whether any location provider is turned on. If none is, no permission
        // prompt is shown.
        if (isLocationEnabled(context)) {
            // Either permission already held skips the prompt.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                // The same formatting as the permission callback keeps the coordinate strings in
                // one shape whichever path fills them.
                fetchLocation(
                    context = context,
                    onSuccess = { lat, lon ->
                        latitude = String.format(Locale.US, "%.8f", lat)
                        longitude = String.format(Locale.US, "%.8f", lon)
                        locationFetched = true
                        Log.d("SignupScreen", "Location acquired: lat=$latitude, lon=$longitude")
                    },
                    onFailure = {
                        latitude = "0.0"
                        longitude = "0.0"
                        locationFetched = true
                        Toast.makeText(context, "Failed to get location", Toast.LENGTH_SHORT).show()
                        Log.w("SignupScreen", "Failed to get location")
                    }
                )
            } else {
                // The result arrives later in locationPermissionLauncher's callback, which does
                // the fetch or the fallback.
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        } else {
            // With location services off, the coordinates are set to "0.0" right away, so Create
            // is not held back waiting for them.
            latitude = "0.0"
            longitude = "0.0"
            locationFetched = true
            Toast.makeText(context, "Location services are disabled", Toast.LENGTH_SHORT).show()
            Log.w("SignupScreen", "Location services disabled")
        }
    }

    // Handles the system photo picker's result. A null uri means nothing was picked.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        localPhotoUri = uri
        // Called on cancel too, so a null result clears both this form's preview and the parent's
        // photoUri. A missing photo then disables Create and fails validation.
        onPhotoSelected(uri)
        if (uri != null) {
            Log.d("SignupScreen", "Photo selected: uri=$uri")
            try {
                // The stream is opened only to log a size. Any failure here is only logged, and
                // the selection is kept.
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val size = inputStream.available()
                    Log.d("SignupScreen", "Photo size: $size bytes")
                }
            } catch (e: Exception) {
                // Logged only. The toast below still reports a successful selection.
                Log.e("SignupScreen", "Failed to read photo size: ${e.message}", e)
            }
            Toast.makeText(context, "Photo selected successfully", Toast.LENGTH_SHORT).show()
        } else {
            Log.w("SignupScreen", "No photo selected")
            Toast.makeText(context, "No photo selected", Toast.LENGTH_SHORT).show()
        }
    }

    // Runs each time visibility changes, and asks for focus only on the change to visible, so
    // focus goes back to the work field when suggestions open.
    LaunchedEffect(workDropdownVisible) {
        if (workDropdownVisible) {
            workFocusRequester.requestFocus()
        }
    }

    // Keeps only ASCII letters, digits and spaces after trimming. Example: "  Ana-María " becomes
    // "AnaMara". An input with nothing left, such as "!!!", becomes "DefaultUser".
    fun sanitizeName(input: String): String {
        val trimmed = input.trim()
        val sanitized = trimmed.replace(Regex("[^A-Za-z0-9 ]"), "")
        Log.d("SignupScreen", "Sanitized name: raw='$input', sanitized='$sanitized'")
        return sanitized.ifEmpty { "DefaultUser" }
    }

    // Builds a map with at most one message per field key. An empty map means the form may be
    // submitted. It reads the current state directly, so it sees the latest edits.
    fun validateFields(): Map<String, String> {
        val errorMap = mutableMapOf<String, String>()

        // Both conditions must hold, so only a blank name is an error. A name such as "!!!" passes
        // here and is later sent as "DefaultUser".
        if (sanitizeName(name) == "DefaultUser" && name.trim().isEmpty()) {
            errorMap["name"] = "Name is required"
        }

        // Email is optional: a blank value is skipped, and only a non-blank one has to match
        // emailPattern.
        if (email.trim().isNotEmpty() && !emailPattern.matcher(email.trim()).matches()) {
            errorMap["email"] = "Invalid email format"
        }

        // The regex wants at least 3 characters, only ASCII letters and digits, at least one digit
        // and no whitespace. Example: "ab1" passes, while "abc" and "a_1" fail.
        if (username.trim().isEmpty()) {
            errorMap["username"] = "Username is required"
        } else if (!username.trim().matches(Regex("^(?!.*\\s)(?=.*\\d)[a-zA-Z\\d]{3,}$"))) {
            errorMap["username"] = "Username must be at least 3 characters, contain at least one number, and have no spaces"
        }

        // The regex wants 8 to 30 characters with a lowercase letter, an uppercase letter, a digit
        // and one of @ # $ % < > &, and allows no other characters. Example: "Abcdef1@" passes,
        // and "abcdef1@" fails because it has no uppercase letter.
        if (password.trim().isEmpty()) {
            errorMap["password"] = "Password is required"
        } else if (!password.trim().matches(Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@#\\$%\\<\\>&])[A-Za-z\\d@#\\$%\\<\\>&]{8,30}$"))) {
            errorMap["password"] = "Password must be 8-30 characters, include one uppercase, one lowercase, one number, one special character (@#\$%<&), and no spaces"
        }

        // countryCode starts as "91" and the dropdown sets only codes from the list, so this
        // rarely fires.
        if (countryCode.trim().isEmpty()) {
            errorMap["countryCode"] = "Country code is required"
        }

        // The checks run in order, and the first failing one sets the message. Example: "12345"
        // gets the length message, while "12345abcde" has 10 characters and gets the digits-only
        // message.
        if (mobileNumber.trim().isEmpty()) {
            errorMap["mobileNumber"] = "Mobile number is required"
        } else if (mobileNumber.trim().length != 10) {
            errorMap["mobileNumber"] = "Mobile number must be exactly 10 digits"
        } else if (!mobileNumber.trim().matches(Regex("^\\d{10}$"))) {
            errorMap["mobileNumber"] = "Mobile number must contain only digits"
        }

        // Work is checked only for presence and for a trimmed length of at most 255. Any text is
        // accepted, not only a suggestion from the list.
        if (work.trim().isEmpty()) {
            errorMap["work"] = "Work is required"
        } else if (work.trim().length > 255) {
            errorMap["work"] = "Work must not exceed 255 characters"
        }

        // The only valid values are the three dropdown options, so the starting "Select Gender"
        // always fails.
        if (gender !in listOf("Male", "Female", "Other")) {
            errorMap["gender"] = "Gender must be Male, Female, or Other"
        }

        // The field already accepts digits only, so toIntOrNull returns null only when a number
        // overflows Int, such as "99999999999". Ages 13 through 99 pass, and "12" or "100" fail.
        if (age.trim().isEmpty()) {
            errorMap["age"] = "Age is required"
        } else {
            val ageValue = age.trim().toIntOrNull()
            if (ageValue == null || ageValue < 13 || ageValue > 99) {
                errorMap["age"] = "Age must be between 13 and 99"
            }
        }

        // Checks the remembered uri only. Whether the photo can still be read is checked later,
        // during submission.
        if (localPhotoUri == null) {
            errorMap["photo"] = "Photo is required"
        }

        // Accepts -90 through 90 inclusive. The "0.0" fallback from a failed fetch passes.
        if (latitude.trim().isEmpty() || latitude.toDoubleOrNull() == null || latitude.toDouble() < -90 || latitude.toDouble() > 90) {
            errorMap["latitude"] = "Valid latitude is required (-90 to 90)"
        }
        // Accepts -180 through 180 inclusive, the same way as latitude.
        if (longitude.trim().isEmpty() || longitude.toDoubleOrNull() == null || longitude.toDouble() < -180 || longitude.toDouble() > 180) {
            errorMap["longitude"] = "Valid longitude is required (-180 to 180)"
        }

        return errorMap
    }

    // The full-screen background is a vertical gradient behind the whole form.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFF5F5F5))))
    ) {
        // SpaceBetween spreads the top bar, the logo, the card and the bottom spacer over the
        // screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // The weighted spacer takes up all free width, which pushes the close icon to the
            // right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    painter = painterResource(id = android.R.drawable.ic_menu_close_clear_cancel),
                    contentDescription = "Back",
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Leaves the signup screen by popping the back stack. The form state
                            // is dropped when the form leaves composition.
                            navController.popBackStack()
                        },
                    tint = Color.Red
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Coil loads the logo from whatever ServerAddress.of returns, and crops it into an
                // 80 dp circle.
                AsyncImage(
                    model = ServerAddress.of("https://myapp.example/images/logo.png"),
                    contentDescription = "Logo",
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .border(1.dp, Color.Red, CircleShape),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = "MyApp.example",
                    color = Color(0xFFFF4500),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // The card's own container is transparent, so the gradient box inside gives the
            // visible colour. The shadow and clip share the 16 dp rounded shape.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent)
            ) {
                // Float.POSITIVE_INFINITY as the end point makes Compose stretch the gradient to
                // the box's far corner, so it runs diagonally from top-left to bottom-right.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(Color(0xFFFF6666), Color(0xFF66FCF1)),
                                start = Offset(0f, 0f),
                                end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                            )
                        )
                ) {
                    // The whole form sits in a single item, so the LazyColumn scrolls one tall
                    // block and composes it as a whole.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each field reads errors with its own key, so messages show only after
                        // Create has been pressed.
                        item {
                            Text(
                                text = "Create Account",
                                modifier = Modifier.padding(bottom = 16.dp),
                                color = Color.Black,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                            // Next on the keyboard moves focus down to the following field. Every
                            // text field here uses that pattern.
                            OutlinedTextField(
                                value = name,
                                onValueChange = { name = it },
                                label = { Text("Enter Your Real Name*", color = Color.Black) },
                                isError = errors["name"] != null,
                                supportingText = {
                                    if (errors["name"] != null) {
                                        // The !! cannot fail, because the line just above has
                                        // checked the entry is not null.
                                        Text(errors["name"]!!, color = Color.Red, textAlign = TextAlign.Start)
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Next,
                                    keyboardType = KeyboardType.Text
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            // The value is kept as typed. validateFields and the request both trim
                            // it, but onSuccess and the temp file name use it untrimmed.
                            OutlinedTextField(
                                value = username,
                                onValueChange = { username = it },
                                label = { Text("Username*", color = Color.Black) },
                                isError = errors["username"] != null,
                                supportingText = {
                                    if (errors["username"] != null) {
                                        Text(errors["username"]!!, color = Color.Red, textAlign = TextAlign.Start)
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Next,
                                    keyboardType = KeyboardType.Text
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            // The email keyboard only changes the on-screen layout. The format is
                            // checked in validateFields.
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it },
                                label = { Text("Email (optional)", color = Color.Black) },
                                isError = errors["email"] != null,
                                supportingText = {
                                    if (errors["email"] != null) {
                                        Text(errors["email"]!!, color = Color.Red, textAlign = TextAlign.Start)
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Next,
                                    keyboardType = KeyboardType.Email
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            // PasswordVisualTransformation masks the characters on screen only.
                            // The state holds the plain text, which is trimmed when sent.
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                label = { Text("Password*", color = Color.Black) },
                                isError = errors["password"] != null,
                                supportingText = {
                                    if (errors["password"] != null) {
                                        Text(errors["password"]!!, color = Color.Red, textAlign = TextAlign.Start)
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Next,
                                    keyboardType = KeyboardType.Password
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            Text(
                                text = "Enter Country Code*:",
                                color = Color.Black,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                            // The menu's open state is held in countryCodeExpanded, which this box
                            // flips when the field is tapped.
                            ExposedDropdownMenuBox(
                                expanded = countryCodeExpanded,
                                onExpandedChange = { countryCodeExpanded = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp)
                            ) {
                                // Shows the code with its country name, for example "91 (India)".
                                // A code missing from countryCodes shows "Select Country" in place
                                // of the name.
                                OutlinedTextField(
                                    value = "$countryCode (${countryCodes.find { it.second == countryCode }?.first ?: "Select Country"})",
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text("Country Code", color = Color.Black) },
                                    isError = errors["countryCode"] != null,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedContainerColor = Color.Transparent,
                                        unfocusedContainerColor = Color.Transparent,
                                        disabledContainerColor = Color.Transparent,
                                        errorContainerColor = Color.Transparent,
                                        focusedBorderColor = Color.Gray,
                                        unfocusedBorderColor = Color.Gray,
                                        errorBorderColor = Color.Red,
                                        focusedTextColor = Color.Black,
                                        unfocusedTextColor = Color.Black
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .menuAnchor()
                                        .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                                )
                                // Limited to 200 dp high, matching the work suggestions popup.
                                ExposedDropdownMenu(
                                    expanded = countryCodeExpanded,
                                    onDismissRequest = { countryCodeExpanded = false },
                                    modifier = Modifier
                                        .background(Color.White)
                                        .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
                                        .heightIn(max = 200.dp)
                                ) {
                                    // The country name is ignored here, so each menu item shows
                                    // only the code.
                                    countryCodes.forEachIndexed { index, (_, code) ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    text = code,
                                                    color = Color.Black
                                                )
                                            },
                                            onClick = {
                                                countryCode = code
                                                countryCodeExpanded = false
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                        // Puts a divider between items only. With the single
                                        // country entry, no divider is drawn.
                                        if (index < countryCodes.lastIndex) {
                                            Divider(
                                                modifier = Modifier.padding(vertical = 4.dp),
                                                thickness = 1.dp,
                                                color = Color.LightGray
                                            )
                                        }
                                    }
                                }
                            }

                            // This field does not filter its input, unlike the age field.
                            // Non-digits and extra length are caught only by validateFields.
                            OutlinedTextField(
                                value = mobileNumber,
                                onValueChange = { newValue ->
                                    mobileNumber = newValue
                                },
                                label = { Text("Mobile Number*", color = Color.Black) },
                                isError = errors["mobileNumber"] != null,
                                supportingText = {
                                    if (errors["mobileNumber"] != null) {
                                        Text(
                                            errors["mobileNumber"]!!,
                                            color = Color.Red,
                                            textAlign = TextAlign.Start
                                        )
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            // onSizeChanged comes after the padding, so it reports the size inside
                            // the 8 dp vertical padding. SearchBox uses that size to place and
                            // size its popup.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp)
                                    .onSizeChanged { size ->
                                        workFieldWidth = size.width.toFloat()
                                        workFieldHeight = size.height.toFloat()
                                    }
                            ) {
                                // The suggestions show once the trimmed text reaches 3 characters.
                                // Example: "ab" keeps them hidden, and " abc" shows them. Deleting
                                // back below 3 characters hides them again.
                                OutlinedTextField(
                                    value = work,
                                    onValueChange = { inputWork ->
                                        work = inputWork
                                        workDropdownVisible = inputWork.trim().length >= 3
                                    },
                                    label = { Text("What You Are Doing?*", color = Color.Black) },
                                    isError = errors["work"] != null,
                                    supportingText = {
                                        if (errors["work"] != null) {
                                            Text(
                                                errors["work"]!!,
                                                color = Color.Red,
                                                textAlign = TextAlign.Start
                                            )
                                        }
                                    },
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedContainerColor = Color.Transparent,
                                        unfocusedContainerColor = Color.Transparent,
                                        disabledContainerColor = Color.Transparent,
                                        errorContainerColor = Color.Transparent,
                                        focusedBorderColor = Color.Gray,
                                        unfocusedBorderColor = Color.Gray,
                                        errorBorderColor = Color.Red
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(workFocusRequester),
                                    keyboardOptions = KeyboardOptions(
                                        imeAction = ImeAction.Next,
                                        keyboardType = KeyboardType.Text
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                    ),
                                    singleLine = true
                                )

                                // query is the live work text, so every keystroke cancels the
                                // previous search and starts a new one. Picking a suggestion
                                // writes it back into work.
                                SearchBox(
                                    showSearchBox = workDropdownVisible,
                                    workFieldWidth = workFieldWidth,
                                    workFieldHeight = workFieldHeight,
                                    onClose = {
                                        workDropdownVisible = false
                                        focusManager.clearFocus()
                                    },
                                    searchApiService = searchWorkService,
                                    onWorkSelected = { selectedWork ->
                                        work = selectedWork
                                    },
                                    query = work
                                )
                            }

                            Text(
                                text = "Gender*:",
                                color = Color.Black,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                            // Same read-only dropdown pattern as the country code: the field only
                            // opens the menu, and the menu's items set the value.
                            ExposedDropdownMenuBox(
                                expanded = genderExpanded,
                                onExpandedChange = { genderExpanded = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp)
                            ) {
                                // Shows "Select Gender" until a choice is made. That placeholder
                                // is what makes the gender check in validateFields fail.
                                OutlinedTextField(
                                    value = gender,
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text("Select Gender", color = Color.Black) },
                                    isError = errors["gender"] != null,
                                    supportingText = {
                                        if (errors["gender"] != null) {
                                            Text(
                                                errors["gender"]!!,
                                                color = Color.Red,
                                                textAlign = TextAlign.Start
                                            )
                                        }
                                    },
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedContainerColor = Color.Transparent,
                                        unfocusedContainerColor = Color.Transparent,
                                        disabledContainerColor = Color.Transparent,
                                        errorContainerColor = Color.Transparent,
                                        focusedBorderColor = Color.Gray,
                                        unfocusedBorderColor = Color.Gray,
                                        errorBorderColor = Color.Red,
                                        focusedTextColor = Color.Black,
                                        unfocusedTextColor = Color.Black
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .menuAnchor()
                                        .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                                )
                                ExposedDropdownMenu(
                                    expanded = genderExpanded,
                                    onDismissRequest = { genderExpanded = false },
                                    modifier = Modifier
                                        .background(Color.White)
                                        .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
                                        .heightIn(max = 200.dp)
                                ) {
                                    // The same three values that validateFields accepts, so any
                                    // item picked here passes.
                                    val genderOptions = listOf("Male", "Female", "Other")
                                    genderOptions.forEachIndexed { index, option ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    text = option,
                                                    color = Color.Black
                                                )
                                            },
                                            onClick = {
                                                gender = option
                                                genderExpanded = false
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                        // Two dividers for three options, placed after Male and
                                        // after Female.
                                        if (index < genderOptions.lastIndex) {
                                            Divider(
                                                modifier = Modifier.padding(vertical = 4.dp),
                                                thickness = 1.dp,
                                                color = Color.LightGray
                                            )
                                        }
                                    }
                                }
                            }

                            // Any change with a non-digit character is dropped, so the old value
                            // stays. Example: typing "2a" leaves "2". Clearing the field is
                            // allowed.
                            OutlinedTextField(
                                value = age,
                                onValueChange = { newValue ->
                                    if (newValue.all { it.isDigit() } || newValue.isEmpty()) {
                                        age = newValue
                                    }
                                },
                                label = { Text("Age*", color = Color.Black) },
                                isError = errors["age"] != null,
                                supportingText = {
                                    if (errors["age"] != null) {
                                        Text(errors["age"]!!, color = Color.Red, textAlign = TextAlign.Start)
                                    }
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                    errorContainerColor = Color.Transparent,
                                    focusedBorderColor = Color.Gray,
                                    unfocusedBorderColor = Color.Gray,
                                    errorBorderColor = Color.Red
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                singleLine = true
                            )

                            // ImageOnly restricts the system picker to images. Its result goes to
                            // photoPickerLauncher's callback.
                            Button(
                                onClick = {
                                    photoPickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.Black,
                                    contentColor = Color.White
                                )
                            ) {
                                Text("Select Profile Photo*")
                            }
                            // The photo's error is plain text under the button, because there is
                            // no text field here to carry it.
                            if (errors["photo"] != null) {
                                Text(
                                    text = errors["photo"]!!,
                                    color = Color.Red,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                            // The preview appears as soon as a uri is held and disappears again if
                            // a later pick is cancelled.
                            localPhotoUri?.let {
                                AsyncImage(
                                    model = it,
                                    contentDescription = "Selected Photo Preview",
                                    modifier = Modifier
                                        .size(100.dp)
                                        .clip(CircleShape)
                                        .border(1.dp, Color.Gray, CircleShape)
                                        .padding(vertical = 8.dp),
                                    contentScale = ContentScale.Crop
                                )
                            }

                            // Enabled only when nothing is loading, every listed string is
                            // non-empty and a photo is held. Name, gender, age and formats are
                            // left to validateFields when the button is pressed.
                            Button(
                                onClick = {
                                    errors = validateFields()
                                    if (errors.isNotEmpty()) {
                                        // The error map is already in errors, so the fields show
                                        // their messages on the next recomposition.
                                        Log.w("SignupScreen", "Validation failed: $errors")
                                        Toast.makeText(context, "Please fix form errors", Toast.LENGTH_SHORT).show()
                                        // Returns from the click lambda only. No coroutine is
                                        // started, so nothing is sent.
                                        return@Button
                                    }

                                    scope.launch {
                                        // Disables the button and shows the spinner. Every path
                                        // below sets it back to false.
                                        isLoading = true
                                        try {
                                            // Copies the photo to "profile_<username>.jpg" in the
                                            // cache. Example: username "ravi1" gives
                                            // "profile_ravi1.jpg", and a retry with the same
                                            // username overwrites that file.
                                            val photoFile = localPhotoUri?.let { uri ->
                                                val destination = createTempFileFromUri(context, uri, "profile_$username")
                                                Log.d("SignupScreen", "Photo file created: path=${destination.absolutePath}, size=${destination.length()} bytes")
                                                destination
                                            }
                                            // createTempFileFromUri returns a File even if nothing
                                            // could be read, so a missing file here means the copy
                                            // never happened.
                                            if (photoFile == null || !photoFile.exists()) {
                                                Log.e("SignupScreen", "Photo file missing or does not exist")
                                                Toast.makeText(context, "Selected image is not available", Toast.LENGTH_SHORT).show()
                                                isLoading = false
                                                return@launch
                                            }

                                            val photoRequestBody = try {
                                                photoFile.asRequestBody("image/*".toMediaTypeOrNull())
                                            } catch (e: Exception) {
                                                Log.e("SignupScreen", "Failed to create photo RequestBody: ${e.message}", e)
                                                Toast.makeText(context, "Failed to prepare photo", Toast.LENGTH_SHORT).show()
                                                isLoading = false
                                                return@launch
                                            }
                                            // Sent under the form field name "user_photo", with
                                            // the cache file's name as the file name.
                                            val photoPart = try {
                                                MultipartBody.Part.createFormData(
                                                    "user_photo",
                                                    photoFile.name,
                                                    photoRequestBody
                                                )
                                            } catch (e: Exception) {
                                                Log.e("SignupScreen", "Failed to create photo MultipartBody.Part: ${e.message}", e)
                                                Toast.makeText(context, "Failed to prepare photo part", Toast.LENGTH_SHORT).show()
                                                isLoading = false
                                                return@launch
                                            }

                                            // The password is left out of this log line. Only the
                                            // username and coordinates are logged.
                                            Log.d("SignupScreen", "Starting signup API call: username=$username, latitude=$latitude, longitude=$longitude")

                                            // Every field the form validates goes as a plain form-data
                                            // part in the same multipart request as the photo file.
                                            fun part(value: String) = value.trim().toRequestBody("text/plain".toMediaTypeOrNull())
                                            // Every value goes through part, so each one is
                                            // trimmed before it is sent. The name is sanitized
                                            // first, and a blank optional email is sent as an
                                            // empty part.
                                            val response = SignupRetrofitClient.signupApiService.register(
                                                name = part(sanitizeName(name)),
                                                email = part(email),
                                                username = part(username),
                                                password = part(password),
                                                country_code = part(countryCode),
                                                mobile = part(mobileNumber),
                                                work = part(work),
                                                gender = part(gender),
                                                age = part(age),
                                                photo = photoPart,
                                                latitude = part(latitude),
                                                longitude = part(longitude)
                                            )

                                            // Cleared before the reply is checked, so the button
                                            // comes back whether or not the server accepted the
                                            // signup.
                                            isLoading = false
                                            // Success needs both a 2xx code and a body success of
                                            // true. For a 2xx reply with success false,
                                            // Retrofit's errorBody() is null, so the message falls
                                            // back to "Unknown error".
                                            if (response.isSuccessful && response.body()?.success == true) {
                                                // Reads the body a second time just to log user_id.
                                                // It is non-null here, because the success check
                                                // passed.
                                                Log.d("SignupScreen", "Signup successful: user_id=${response.body()?.user_id}")
                                                Toast.makeText(context, "Registration Successful!", Toast.LENGTH_LONG).show()
                                                // Passes the username as typed. SignupScreen stores
                                                // it and switches to the success page.
                                                onSuccess(username)
                                            } else {
                                                // string() reads the error body once. The same text
                                                // goes into both the log and the toast.
                                                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                                                Log.e("SignupScreen", "Signup failed: code=${response.code()}, errorBody=$errorBody")
                                                Toast.makeText(context, "Registration failed: $errorBody", Toast.LENGTH_LONG).show()
                                            }
                                        } catch (e: HttpException) {
                                            // Every catch resets isLoading first, so the button
                                            // can be pressed again after any failure.
                                            isLoading = false
                                            Log.e("SignupScreen", "HTTP exception during signup: code=${e.code()}, message=${e.message}", e)
                                            Toast.makeText(context, "Server error: ${e.message}", Toast.LENGTH_LONG).show()
                                        } catch (e: IOException) {
                                            isLoading = false
                                            Log.e("SignupScreen", "Network error during signup: ${e.message}", e)
                                            Toast.makeText(context, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                                        } catch (e: Exception) {
                                            // Catches everything else, such as an exception from
                                            // createTempFileFromUri, so no failure leaves the form
                                            // stuck loading.
                                            isLoading = false
                                            Log.e("SignupScreen", "Unexpected error during signup: ${e.message}", e)
                                            Toast.makeText(context, "Unexpected error: ${e.message}", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.Black,
                                    contentColor = Color.White
                                ),
                                enabled = !isLoading && countryCode.isNotEmpty() && mobileNumber.isNotEmpty() && work.isNotEmpty() && localPhotoUri != null && username.isNotEmpty() && password.isNotEmpty() && latitude.isNotEmpty() && longitude.isNotEmpty()
                            ) {
                                // The button's label follows isLoading, showing a small white
                                // spinner with "Creating..." while the request runs.
                                if (isLoading) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            color = Color.White
                                        )
                                        Text("Creating...")
                                    }
                                } else {
                                    Text("Create")
                                }
                            }
                        }
                    }
                }
            }

            // Leaves a fixed gap under the card at the bottom of the SpaceBetween column.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Returns true when either the GPS provider or the network provider is turned on. It checks the
 * providers only, not permissions.
 */
@SuppressLint("MissingPermission")
fun isLocationEnabled(context: Context): Boolean {
    // The cast assumes the location service is present on the device.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    Log.d("SignupScreen", "Location enabled check: GPS=$gpsEnabled, Network=$networkEnabled")
    return gpsEnabled || networkEnabled
}

/**
 * Tries the last known location first and, if there is none, asks for a single fresh fix. Exactly
 * one of the two callbacks runs per result, and it runs on the main thread, which lets callers
 * write Compose state directly. Neither callback runs until the fused provider answers.
 */
@SuppressLint("MissingPermission")
fun fetchLocation(context: Context, onSuccess: (Double, Double) -> Unit, onFailure: () -> Unit) {
    // The callback below is built before the permission check, but it is registered only when
    // there is no last known location.
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    // One-shot callback used when no last known location is available
    val callback = object : LocationCallback() {
        // Reports the first result it receives and then unregisters itself.
        override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation
            if (location != null) {
                onSuccess(location.latitude, location.longitude)
            } else {
                onFailure()
            }
            // Removing the callback here, in addition to numUpdates = 1, ensures this object
            // delivers no further results.
            fusedLocationClient.removeLocationUpdates(this)
        }
    }
    try {
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Without either permission, onFailure runs at once and no request is made.
        if (!fineLocationGranted && !coarseLocationGranted) {
            onFailure()
            Log.w("SignupScreen", "No location permissions granted")
            return
        }

        // Play Services task listeners added without an executor run on the main thread.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                onSuccess(location.latitude, location.longitude)
                Log.d("SignupScreen", "Last known location: lat=${location.latitude}, lon=${location.longitude}")
            } else {
                Log.d("SignupScreen", "No last known location, requesting update")
                // Fine permission selects high accuracy and coarse-only selects balanced power,
                // which matches what each permission allows.
                val locationRequest = LocationRequest.create().apply {
                    priority = if (fineLocationGranted) {
                        LocationRequest.PRIORITY_HIGH_ACCURACY
                    } else {
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    }
                    // Asks for exactly one update. The interval of 1000 ms only tells the provider
                    // how soon a fix is wanted.
                    numUpdates = 1
                    interval = 1000
                }
                fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    callback,
                    Looper.getMainLooper()
                )
            }
        }.addOnFailureListener { e ->
            onFailure()
            Log.e("SignupScreen", "Failed to get last known location: ${e.message}", e)
        }
    } catch (e: Exception) {
        onFailure()
        Log.e("SignupScreen", "Location fetch error: ${e.message}", e)
    }
}

/** Copies the picked photo into the cache as "<fileName>.jpg", so it can be sent as a file part. */
fun createTempFileFromUri(context: Context, uri: Uri, fileName: String): File {
    // A fixed name in the cache directory, so each call for the same fileName overwrites the
    // previous copy.
    val file = File(context.cacheDir, "$fileName.jpg")
    // If the resolver returns no stream, nothing is written. The File is still returned and may
    // not exist, or may hold an older copy.
    context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    }
    // The caller checks exists() before it uploads the file.
    return file
}
