/*
 * Reports a location update response to the callback as one of two fixed messages.
 */
package com.valnetix.app.ui

import com.valnetix.app.ui.theme.CommonResponse
import retrofit2.Response

suspend fun handleLocationUpdateResult(response: Response<CommonResponse>, onResult: (String) -> Unit) {
    // Success needs an HTTP 2xx status and a body whose success flag is true; a null body or flag
    // counts as failure.
    if (response.isSuccessful && response.body()?.success == true) {
        onResult("Location updated!")
    } else {
        onResult("Failed to update location")
    }
}
