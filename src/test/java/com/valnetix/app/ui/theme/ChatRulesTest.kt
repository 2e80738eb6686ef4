/*
 * Calls the inbox and chat helpers of this package directly, with no activity or server:
 * formatTimestamp, two conversation comparators, safeApiCall and CallSignalReceiver. Times are
 * built from the current clock in the default locale and zone, so each expected bucket holds
 * whenever the test runs.
 */
package com.valnetix.app.ui.theme

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The rules the inbox and the chat rest on. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    /**
     * Local time ms before now, in the yyyy-MM-dd HH:mm:ss form formatTimestamp reads; a negative
     * ms gives a future time.
     */
    private fun ago(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis() - ms)

    @Test
    fun formatTimestampByAge() {
        assertEquals("Now", formatTimestamp(ago(5_000)))
        // An hour in the future must still give Now, not a negative age.
        assertEquals("Now", formatTimestamp(ago(-3_600_000)))
        // 150 s is 2.5 minutes and must read 2m ago: whole minutes only.
        assertEquals("2m ago", formatTimestamp(ago(150_000)))
        // At 2 h the expected text is the clock time and at 3 days the month and day, both built
        // with the same default locale.
        for ((age, pattern) in listOf(7_200_000L to "HH:mm", 3 * 86_400_000L to "MMM dd")) {
            val time = System.currentTimeMillis() - age
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(time)
            assertEquals(SimpleDateFormat(pattern, Locale.getDefault()).format(time), formatTimestamp(stamp))
        }
        // Any other format, such as ISO with a T or an empty string, gives ?.
        assertEquals("?", formatTimestamp("2024-05-01T10:00:00"))
        assertEquals("?", formatTimestamp(""))
    }

    @Test
    fun comparatorsPutNewestFirstAndMissingTimesLast() {
        val gson = Gson()
        val list = listOf(
            """{"partner_id":1,"last_message_time":"2024-05-01 09:00:00"}""",
            """{"partner_id":2}""",
            """{"partner_id":3,"last_message_time":"2024-05-02 08:00:00"}""",
            """{"partner_id":4,"last_message_time":"2024-05-01 10:30:00"}"""
        ).map { gson.fromJson(it, Conversation::class.java) }
        for (comparator in listOf(InboxScreenSortComparator2(), InboxScreenSortComparator3())) {
            // Expected order: 3 (May 2), 4 (May 1 10:30) and 1 (May 1 09:00), then 2, which has no
            // time, last.
            assertEquals(listOf(3, 4, 1, 2), list.sortedWith(comparator).map { it.partner_id })
        }
    }

    @Test
    fun safeApiCallGivesTheBodyOrNull() = runBlocking {
        // A 500 error body and a thrown IOException both come back as null; only a success yields
        // its body.
        assertNull(safeApiCall<CommonResponse>("t") { Response.error(500, """{"error":"db down"}""".toResponseBody()) })
        assertNull(safeApiCall<CommonResponse>("t") { throw java.io.IOException("offline") })
        assertEquals("ok", safeApiCall("t") { Response.success(CommonResponse(success = true, message = "ok")) }?.message)
    }

    @Test
    fun callSignalReceiverActions() {
        val data = mutableStateOf<Bundle?>(null)
        val overlay = mutableStateOf(false)
        val active = mutableStateOf(false)
        val start = mutableLongStateOf(0L)
        val receiver = CallSignalReceiver(data, overlay, active, start)
        // onReceive gets a null context, so the receiver must work from the intent and its four
        // states alone.
        fun signal(action: String?) = receiver.onReceive(null, Intent("com.valnetix.app.RTC_SIGNAL").putExtra("action", action).putExtra("sender_name", "Ann"))

        signal("offer")
        assertTrue(overlay.value)
        assertEquals("Ann", data.value?.getString("sender_name"))
        signal("call_connected")
        assertTrue(active.value)
        assertFalse(overlay.value)
        assertTrue(start.longValue > 0)
        for (end in listOf("decline", "close", "hangup")) {
            overlay.value = true; active.value = true
            signal(end)
            assertFalse(overlay.value)
            assertFalse(active.value)
        }
        // A candidate, a missing action and a null intent must each leave both flags false, as the
        // loop left them.
        signal("candidate")
        signal(null)
        receiver.onReceive(null, null)
        assertFalse(overlay.value)
        assertFalse(active.value)
    }
}
