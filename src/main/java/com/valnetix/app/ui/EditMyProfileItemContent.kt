/*
 * Builds the profile-editing form as one lazy-list item: personal fields, a save button, then a
 * read-only location display with an update button. Every field writes straight into a
 * MutableState owned by the caller, so the values persist across recompositions and the caller can
 * read them. The save button sets isSaving to true and launches saveProfile with those states. The
 * location button checks the fine-location permission and then either shows a hint snackbar or
 * sets showConfirmDialog to true, leaving the update itself to the caller.
 */
package com.valnetix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import com.valnetix.app.ui.theme.AccentColor
import com.valnetix.app.ui.theme.PrimaryColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extension on LazyListScope that adds one item. myIdInt, myType and token are only passed on to
 * saveProfile. latitude and longitude are only displayed, showConfirmDialog is only set to true,
 * and isUpdatingLocation is only read.
 */
internal fun LazyListScope.editMyProfileItemContent(
  scope: CoroutineScope,
  context: Context,
  myIdInt: Int,
  myType: String,
  token: String,
  name: MutableState<String>,
  username: MutableState<String>,
  email: MutableState<String>,
  mobile: MutableState<String>,
  countryCode: MutableState<String>,
  work: MutableState<String>,
  gender: MutableState<String>,
  age: MutableState<String>,
  isSaving: MutableState<Boolean>,
  photoUri: MutableState<Uri?>,
  videoUri: MutableState<Uri?>,
  snackbarHostState: SnackbarHostState,
  latitude: MutableState<String>,
  longitude: MutableState<String>,
  showConfirmDialog: MutableState<Boolean>,
  isUpdatingLocation: MutableState<Boolean>
) {
  item {
    // The 16dp spacedBy applies between every child, including the Spacer and Divider, so their
    // gaps add to it.
    Column(
      modifier = Modifier.padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // ═══════════════════════════════════════════════
      // 2. PERSONAL INFO SECTION
      // ═══════════════════════════════════════════════
      SectionHeader("Personal Information")

      AttractiveTextField(
        label = "Full Name",
        value = name.value,
        icon = Icons.Default.Person,
        onValueChange = { name.value = it }
      )

      AttractiveTextField(
        label = "Username",
        value = username.value,
        icon = Icons.Default.AccountCircle,
        onValueChange = { username.value = it }
      )

      // Email cannot be edited here: readOnly is true and onValueChange discards input, so the
      // field only ever shows email.value. Email is also not passed to saveProfile below.
      OutlinedTextField(
        value = email.value,
        onValueChange = {},
        label = { Text("Email Address") },
        leadingIcon = { Icon(Icons.Default.Email, null) },
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
          unfocusedContainerColor = Color.White
        )
      )

      // The prefix is rebuilt from countryCode on each recomposition, e.g. countryCode "44" gives
      // "+44 ". The lambda stores only the edited value in mobile, and countryCode travels
      // separately to saveProfile.
      AttractiveTextField(
        label = "Mobile Number",
        value = mobile.value,
        icon = Icons.Default.Phone,
        keyboardType = KeyboardType.Phone,
        prefix = "+${countryCode.value} ",
        onValueChange = { mobile.value = it }
      )

      AttractiveTextField(
        label = "Work / Profession",
        value = work.value,
        icon = Icons.Default.Build,
        onValueChange = { work.value = it }
      )

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Both dropdowns use weight(1f), so they split the row width equally. The chosen option
        // text, e.g. "Female", is stored as is.
        AttractiveDropdown(
          label = "Gender",
          value = gender.value,
          options = listOf("Male", "Female", "Other"),
          icon = Icons.Default.Face,
          modifier = Modifier.weight(1f),
          onSelected = { gender.value = it }
        )

        // 13..99 is inclusive, giving 87 options from "13" to "99". Age is kept as a String, not
        // an Int.
        AttractiveDropdown(
          label = "Age",
          value = age.value,
          options = (13..99).map { it.toString() },
          icon = Icons.Default.DateRange,
          modifier = Modifier.weight(1f),
          onSelected = { age.value = it }
        )
      }

      Spacer(modifier = Modifier.height(8.dp))

      Button(
        onClick = {
          if (!isSaving.value) {
            isSaving.value = true
            scope.launch {
              // The same scope is passed into saveProfile, along with the states themselves rather
              // than their values, so saveProfile reads whatever they hold when it runs.
              saveProfile(
                context, myIdInt, myType, token,
                name, username, mobile, countryCode,
                work, gender, age,
                photoUri, videoUri,
                scope, snackbarHostState, isSaving
              )
            }
          }
        },
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier
          .fillMaxWidth()
          .height(56.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AccentColor),
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center
        ) {
          // The spinner and label follow isSaving, so they switch back once the state returns to
          // false.
          if (isSaving.value) {
            CircularProgressIndicator(
              modifier = Modifier
                .size(20.dp)
                .padding(end = 8.dp),
              color = Color.White,
              strokeWidth = 2.dp
            )
            Text("SAVING...", fontWeight = FontWeight.Bold)
          } else {
            Text("SAVE GENERAL INFO", fontWeight = FontWeight.Bold)
          }
        }
      }

      Divider(modifier = Modifier.padding(vertical = 12.dp))

      // ═══════════════════════════════════════════════
      // 3. LOCATION SECTION
      // ═══════════════════════════════════════════════
      SectionHeader("Location Settings")

      // Edits are dropped by the empty lambda, so the field always shows latitude.value. enabled =
      // true only keeps the enabled styling.
      AttractiveTextField(
        label = "Latitude",
        value = latitude.value,
        icon = Icons.Default.LocationOn,
        enabled = true,
        onValueChange = { }   // readonly: ignore changes
      )

      AttractiveTextField(
        label = "Longitude",
        value = longitude.value,
        icon = Icons.Default.LocationOn,
        enabled = true,
        onValueChange = { }   // readonly: ignore changes
      )

      // The permission is checked again on every tap. Only ACCESS_FINE_LOCATION counts: with just
      // coarse location granted, the snackbar branch runs.
      Button(
        onClick = {
          // Without fine location permission only a hint is shown
          if (ActivityCompat.checkSelfPermission(
              context,
              Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
          ) {
            // The snackbar call is launched in scope because onClick is an ordinary callback, not
            // a coroutine.
            scope.launch { showLocationPermissionSnackbar(snackbarHostState) }
          } else {
            // This only requests the confirm dialog. Fetching the location and setting
            // isUpdatingLocation happen outside this function.
            showConfirmDialog.value = true
          }
        },
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier
          .fillMaxWidth()
          .height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor)
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center
        ) {
          // The spinner reflects isUpdatingLocation, which this function reads but never changes.
          if (isUpdatingLocation.value) {
            CircularProgressIndicator(
              modifier = Modifier
                .size(20.dp)
                .padding(end = 8.dp),
              color = Color.White,
              strokeWidth = 2.dp
            )
            Text("UPDATING...", fontWeight = FontWeight.Bold)
          } else {
            Text("UPDATE LOCATION", fontWeight = FontWeight.Bold)
          }
        }
      }
    }
  }
}
