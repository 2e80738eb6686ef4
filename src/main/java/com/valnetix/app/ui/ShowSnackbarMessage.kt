/*
 * Shows a message on the given host and suspends until that snackbar is dismissed.
 */
package com.valnetix.app.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showSnackbar(message)
}
