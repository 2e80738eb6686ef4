/*
 * Reports a profile update response to the callback, preferring the server's own message on
 * failure.
 */
package com.valnetix.app.ui

import com.valnetix.app.ui.theme.CommonResponse
import retrofit2.Response

suspend fun handleProfileUpdateResult(
    response: Response<CommonResponse>,
    onResult: (String) -> Unit
) {
    if (response.isSuccessful && response.body()?.success == true) {
        onResult("Profile updated successfully!")
    } else {
        // Retrofit's body() is null on non-2xx responses, so those always get "Update failed"; a
        // 2xx with success false shows its message.
        onResult(response.body()?.message ?: "Update failed")
    }
}
