/*
 * Passes an exception to the callback as text prefixed "Error: "; a null message yields "Error:
 * null".
 */
package com.valnetix.app.ui

suspend fun handleLocationUpdateError(e: Exception, onResult: (String) -> Unit) {
    onResult("Error: ${e.message}")
}
