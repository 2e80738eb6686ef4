/*
 * Feeds data messages straight into a MyFirebaseMessagingService that Robolectric built and
 * created. It then checks what comes out: notifications in the shadow NotificationManager, local
 * broadcasts, activities started from the application, and push tokens reaching TestBackend. push
 * turns string pairs into a Bundle-backed RemoteMessage and calls onMessageReceived directly, so
 * most checks follow with no waiting. Each test sets the sign-in state first: it writes a cached
 * session, calls logout or signs in through TestBackend. The last test launches MainActivity from
 * a chat notification's content intent and waits for that chat to show.
 */
package com.valnetix.app.push

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.valnetix.app.MainActivity
import com.valnetix.app.TestBackend
import com.valnetix.app.fcm.MyFirebaseMessagingService
import com.valnetix.app.network.User
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.IncomingCallActivity
import com.valnetix.app.ui.theme.UserCacheManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cache get() = UserCacheManager.getInstance(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Built on first use; create() runs the service's onCreate before any push or token reaches
     * it.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /**
     * Reads the lines kept under EXTRA_TEXT_LINES, as an inbox-style notification stores them; !!
     * fails the test when there are none.
     */
    private fun lines(id: Int) = notifications.getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { "$it" }

    private fun signedIn() = cache.saveLoginData(User(id = 7, name = "Me"), "session-token", "user")

    @Test
    fun chatPushesShareOneNotificationPerConversationWithItsLastFiveLines() {
        signedIn()
        // The pushes carry no sender_type, yet the notification id expected is the hash of
        // user_42.
        val id = "user_42".hashCode()
        push("sender_id" to "42", "sender_name" to "Ann", "message" to "Hi")
        push("sender_id" to "42", "sender_name" to "Ann", "message" to "How are you?")
        // The second push must replace the first notification, not add one.
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(listOf("Ann: Hi", "Ann: How are you?"), lines(id))
        push("sender_id" to "42", "message" to "v=0\r\no=- 1 2 IN IP4 0.0.0.0")
        push("sender_id" to "42", "message" to "candidate:1 1 udp 2122260223")
        (3..6).forEach { push("sender_id" to "42", "sender_name" to "Ann", "message" to "line $it") }
        assertEquals(listOf("Ann: How are you?", "Ann: line 3", "Ann: line 4", "Ann: line 5", "Ann: line 6"), lines(id))
    }

    @Test
    fun signedOutAChatPushOnlyPromptsToSignIn() {
        cache.logout()
        push("sender_id" to "43", "sender_name" to "Bo", "message" to "Hello")
        assertEquals(1, notifications.allNotifications.size)
        // 999001 is the fixed id the signed-out prompt is expected under; its text names the
        // sender but not the message.
        assertEquals("Login to view message from Bo", notifications.getNotification(999001).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun anOfferInTheForegroundIsBroadcastAndOpensTheCallScreen() {
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, IntentFilter(MyFirebaseMessagingService.ACTION_RTC_SIGNAL))
        push("type" to "RTC_SIGNAL", "action" to "offer", "sender_id" to "44", "sender_name" to "Cy", "is_video" to "true", "payload" to "v=0 sdp", "sender_type" to "user")
        // LocalBroadcastManager delivers through a main-thread handler, so idling the main looper
        // lets the receiver run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("offer", received.single().getStringExtra("action"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("44", "Cy", "v=0 sdp", "user"), listOf("sender_id", "sender_name", "payload", "sender_type").map { started.getStringExtra(it) })
        assertEquals(true, started.getBooleanExtra("is_video", false))
    }

    @Test
    fun anOfferInTheBackgroundPostsCall101AndAHangupCancelsIt() {
        // With no running process listed, the app is expected to treat itself as not in the
        // foreground, so an offer becomes notification 101 instead of a call screen.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        push("type" to "RTC_SIGNAL", "action" to "offer", "sender_id" to "45", "sender_name" to "Di")
        assertEquals("Di is calling...", notifications.getNotification(101).extras.getString(Notification.EXTRA_TEXT))
        assertNull(shadowOf(app).nextStartedActivity)
        push("type" to "RTC_SIGNAL", "action" to "hangup", "sender_id" to "45")
        assertNull(notifications.getNotification(101))
    }

    @Test
    fun aNewTokenReachesTheServerOnlyWhenSignedIn() {
        TestBackend.register("tokyo")
        cache.logout()
        service.onNewToken("token-signed-out")
        TestBackend.signIn("tokyo")
        service.onNewToken("token-signed-in")
        // uploads counts FCMService log lines that report an upload. The wait polls because the
        // upload completes later. A count of exactly one then shows the signed-out token was never
        // sent.
        val uploads = { ShadowLog.getLogsForTag("FCMService").count { it.msg.contains("FCM token updated") } }
        compose.waitUntil(10_000) { TestBackend.fcmToken("tokyo") == "token-signed-in" && uploads() > 0 }
        assertEquals(1, uploads())
    }

    @Test
    fun tappingAChatNotificationOpensThatChat() {
        val omar = TestBackend.register("omar")
        val me = TestBackend.register("mina")
        val omarSession = TestBackend.signIn("omar")
        runBlocking { ApiClient.getClientForChat().create(ChatApiService::class.java).sendMessage(omar, "user", me, "user", "See you at noon", omarSession.token) }
        TestBackend.signIn("mina")
        // The cached name Omar Khan differs from the push's sender_name Omar, so the title waited
        // for below cannot come from the push text.
        cache.putUser(User(id = omar, name = "Omar Khan"))
        push("sender_id" to "$omar", "sender_type" to "user", "sender_name" to "Omar", "message" to "See you at noon")
        // savedIntent is the Intent the notification's PendingIntent wraps; launching it acts as
        // the tap.
        val tapped = shadowOf(notifications.getNotification("user_$omar".hashCode()).contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tapped)
        for (text in listOf("Omar Khan", "See you at noon")) compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }
}
