/*
 * Turns a suspending Retrofit call into a nullable result: a non-2xx status logs the error body, a
 * thrown exception logs its message, and both give null, while success returns the body, which may
 * itself be null.
 */
package com.valnetix.app.ui.theme

import android.util.Log
import retrofit2.Response

// Helper: Safely extract and report HTTP errors
suspend fun <T> safeApiCall(tag: String, apiCall: suspend () -> Response<T>): T? {
    return try {
        val response = apiCall()
        Log.d(tag, "HTTP Status: ${response.code()}")
        if (response.isSuccessful) {
            response.body()
        } else {
            val errorString = response.errorBody()?.string()
            Log.e(tag, "SERVER ERROR (Code: ${response.code()}) → $errorString")
            null
        }
    } catch (e: Exception) {
        Log.e(tag, "EXCEPTION in $tag: ${e.localizedMessage}")
        null
    }
}
