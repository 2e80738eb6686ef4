/*
 * Passes an exception to the callback as "Error: " plus its message, or "null".
 */
package com.valnetix.app.ui

suspend fun handleProfileUpdateError(
    e: Exception,
    onResult: (String) -> Unit
) {
    onResult("Error: ${e.message}")
}
