/*
 * Feeds the same four Retrofit responses to the profile and location result handlers and compares
 * the message each one shows, in order.
 */
package com.valnetix.app.profile

import com.valnetix.app.ui.handleLocationUpdateResult
import com.valnetix.app.ui.handleProfileUpdateResult
import com.valnetix.app.ui.theme.CommonResponse
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ProfileResultHandlersTest {
    /**
     * In order: success true, failure with a server message, failure without one, and an HTTP 500.
     */
    private val answers = listOf(
        Response.success(CommonResponse(success = true)),
        Response.success(CommonResponse(success = false, message = "Username taken")),
        Response.success(CommonResponse(success = false)),
        Response.error(500, "oops".toResponseBody())
    )

    /**
     * Runs each handler synchronously and keeps the last text it shows; the text is empty if the
     * handler shows nothing.
     */
    private fun shown(handler: suspend (Response<CommonResponse>, (String) -> Unit) -> Unit) =
        answers.map { r -> var text = ""; runBlocking { handler(r) { text = it } }; text }

    @Test
    fun profileUpdateShowsSuccessTheServersReasonOrUpdateFailed() {
        // The server's message is shown when present; otherwise any failure, HTTP errors included,
        // reads "Update failed".
        assertEquals(listOf("Profile updated successfully!", "Username taken", "Update failed", "Update failed"), shown(::handleProfileUpdateResult))
    }

    @Test
    fun locationUpdateSucceedsOnlyOnA2xxWithSuccessTrue() {
        // The location handler ignores the server's message and shows the same failure text for
        // every non-success.
        assertEquals(listOf("Location updated!", "Failed to update location", "Failed to update location", "Failed to update location"), shown(::handleLocationUpdateResult))
    }
}
