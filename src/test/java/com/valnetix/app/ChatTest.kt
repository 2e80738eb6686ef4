/*
 * Drives MainActivity under Robolectric against the test backend. Each test registers fresh
 * accounts, seeds messages through the chat API, then starts the app signed in by writing the
 * session into UserCacheManager. The helpers poll by advancing both the main looper and the
 * compose clock, because the screens poll the server on timers. The tests cover inbox order and
 * unread counts, server errors, text and image sends, the free-message limit and its payment,
 * blocking, and video and audio calls through IncomingCallActivity, CallService and the push
 * service.
 */
package com.valnetix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageButton
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.valdano.intent.sdk.api.CheckoutActivity
import com.valnetix.app.fcm.MyFirebaseMessagingService
import com.valnetix.app.ui.theme.CallService
import com.valnetix.app.ui.theme.IncomingCallActivity
import com.valnetix.app.ui.theme.PaymentGatewayActivity
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.app.ui.theme.getChatService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The inbox, the chat and calls, in MainActivity against the stub server with several accounts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ChatTest {
    /**
     * An empty rule, because ActivityScenario launches the app.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * At most one app runs at a time; inbox and the call test close the old one before starting
     * another.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes whatever activity the last step left open.
     */
    @After fun close() { scenario?.close() }

    private fun account(name: String, vararg fields: Pair<String, String>): TestBackend.Session {
        // A nanoTime suffix of up to nine digits keeps usernames apart across tests that share the
        // backend. The display name stays plain, such as "Ann", and that is the text the screens
        // are searched for.
        val username = name + System.nanoTime() % 1_000_000_000
        // Extra fields go straight to registration, for example a photo path.
        TestBackend.register(username, "name" to name, *fields)
        return TestBackend.signIn(username)
    }

    /** Moves both clocks on (the screens poll every few seconds) until the check holds. */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) {
        // Each round moves the looper and the compose clock 500 ms each, then checks. waitUntil
        // gives up after 15 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.mainClock.advanceTimeBy(500)
        check()
    }

    /**
     * Passes once any node carries exactly this text.
     */
    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The app started signed in as [me], then the map's Inbox button. */
    private fun inbox(me: TestBackend.Session) {
        // Any earlier app is closed first, so only one instance polls the server.
        scenario?.close()
        // The session is saved before launch, so the app starts signed in as this account.
        UserCacheManager.getInstance(app).saveLoginData(me.user, me.token, me.tableSource)
        // Location is granted for the map; the camera and microphone are for the call test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The map's Inbox button is the first sign that the signed-in start screen is up.
        until { compose.onAllNodesWithContentDescription("Inbox").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Inbox").performClick()
        waitForText("Messages")
    }

    private fun openConversation(name: String) {
        waitForText(name)
        compose.onNodeWithText(name).performClick()
        // The message field's placeholder shows that the chat has opened.
        waitForText("Type a message")
        // Then it waits for the inbox heading to go, so later lookups cannot match the inbox's
        // copy of a name or preview.
        until { compose.onAllNodesWithText("Messages").fetchSemanticsNodes().isEmpty() }
    }

    private fun chat(me: TestBackend.Session, other: TestBackend.Session) { inbox(me); openConversation(other.user.name) }

    /** Sends [text] and waits until that send is over: Send enabled again and, when [stored], the field cleared. */
    private fun typeAndSend(text: String, stored: Boolean = true) {
        // Replaces the text in the one editable field; onNode fails if there is more than one.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Send").performClick()
        until {
            // Send comes back enabled when the send is over. When the message was stored, the
            // field also empties and its placeholder shows again.
            compose.onAllNodes(hasContentDescription("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() &&
                (!stored || compose.onAllNodesWithText("Type a message").fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * Runs block on the main thread through onActivity and returns its value, which must not be
     * null.
     */
    private fun <T> activity(block: (MainActivity) -> T): T { var r: T? = null; scenario!!.onActivity { r = block(it) }; return r!! }

    /**
     * Sends through the chat API directly, not the screens, and fails if the body is null.
     */
    private fun send(from: TestBackend.Session, to: TestBackend.Session, text: String) = runBlocking {
        getChatService().sendMessage(from.user.id, from.tableSource, to.user.id, to.tableSource, text, from.token).body()!!
    }

    /**
     * The conversation as the server stored it, seen from me, used to check what was kept.
     */
    private fun thread(me: TestBackend.Session, other: TestBackend.Session) = runBlocking {
        getChatService().getMessages(me.user.id, me.tableSource, other.user.id, other.tableSource, me.token).body()!!.messages
    }

    @Test
    fun inboxListsConversationsNewestFirstWithUnreadCountsAndOpensThem() {
        val ann = account("Ann")
        val bob = account("Bob")
        // Only Cat has a photo, so both a chat with a photo and one without are opened below.
        val cat = account("Cat", "photo" to "uploadwebphoto/logocf1.png")
        send(bob, ann, "Hi from Bob")
        send(cat, ann, "First from Cat")
        // Bob writes once and Cat twice after him, so Cat's conversation is newer and has two
        // unread messages.
        send(cat, ann, "Second from Cat")

        inbox(ann)
        waitForText("Bob")
        // A smaller top means higher on the screen.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("newest conversation first", top("Cat") < top("Bob"))
        compose.onNodeWithText("Second from Cat").assertIsDisplayed()
        // The unread badges: 2 for Cat and 1 for Bob.
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()

        // Cat has a photo, Bob has none (an empty route segment): both chats open with their messages.
        openConversation("Cat")
        waitForText("First from Cat")
        compose.onNodeWithText("Second from Cat").assertIsDisplayed()
        // Back from the chat returns to the inbox, where Bob's conversation is opened next.
        activity { it.onBackPressedDispatcher.onBackPressed() }
        openConversation("Bob")
        waitForText("Hi from Bob")
    }

    @Test
    fun aFailingServerShowsTheErrorViewUntilAPollSucceeds() {
        val ann = account("Ann")
        val bob = account("Bob")
        // A token the server rejects makes the first inbox load fail with 401.
        inbox(TestBackend.Session(ann.user, "expired-token", ann.tableSource))
        waitForText("Error loading inbox")
        compose.onNodeWithText("Server error 401").assertIsDisplayed()

        // A blip during the first load: the next poll that gets through replaces the error with the list.
        send(bob, ann, "Back online")
        // While offline the backend answers 503. Switching it back in finally keeps later tests
        // from being affected even if the wait fails.
        TestBackend.offline(true)
        try { inbox(ann); waitForText("Server error 503") } finally { TestBackend.offline(false) }
        // Once back online, a later poll loads the list with Bob's message.
        waitForText("Back online")
        compose.onNodeWithText("Error loading inbox").assertDoesNotExist()
    }

    @Test
    fun aSentTextReachesTheOtherInboxAndAnImageIsSent() {
        val ann = account("Ann")
        val bob = account("Bob")
        send(bob, ann, "Hi Ann")
        chat(ann, bob)
        waitForText("Hi Ann")
        typeAndSend("Hello Bob")
        waitForText("Hello Bob")

        // An image picked from the gallery goes out as media_file.
        val png = File(app.cacheDir, "photo.png").apply { writeBytes(File("src/main/res/drawable-nodpi/ic_pin.png").readBytes()) }
        // The picked file is a copy of a real PNG from the app's resources in the cache dir, so
        // the result's file URI points at a readable image.
        compose.onNodeWithContentDescription("Attach").performClick()
        // Answers the gallery request that Attach started with that file's URI, as a picker would.
        activity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        waitForText("Image attached")
        compose.onNodeWithContentDescription("Send").performClick()
        // The sent image appears in the thread as a node described "Image".
        until { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Image").performClick()
        compose.onNodeWithContentDescription("Full screen image").assertIsDisplayed()
        compose.onNodeWithContentDescription("Close").performClick()
        until { compose.onAllNodesWithContentDescription("Full screen image").fetchSemanticsNodes().isEmpty() }
        val sent = thread(ann, bob)
        // The image is stored as a third message with empty text and file_type "image".
        assertEquals(listOf("Hi Ann", "Hello Bob", ""), sent.map { it.message })
        assertEquals("image", sent[2].file_type)

        // Bob's inbox counts both Ann's text and her image as unread.
        inbox(bob)
        waitForText("Ann")
        compose.onNodeWithText("2").assertIsDisplayed()
    }

    @Test
    fun pastTheFreeAllowanceThePaymentDialogAppearsAndNothingIsStored() {
        val ann = account("Ann")
        val bob = account("Bob")
        // Five messages sent through the API use up the free allowance, so the sixth, sent from
        // the screen, is refused.
        repeat(5) { send(ann, bob, "Free $it") }
        chat(ann, bob)
        waitForText("Free 4")
        // With stored = false, only Send coming back enabled is awaited, because a refused text
        // stays in the field.
        typeAndSend("Sixth message", stored = false)
        waitForText("Payment required")
        // Still five messages on the server.
        assertEquals(5, thread(bob, ann).size)

        // Paying opens the checkout stand-in, which always ends unpaid: the check ends pending.
        compose.onNodeWithText("Pay ₹99.0").performClick()
        // The Pay button started PaymentGatewayActivity for a result.
        val gateway = activity { shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(PaymentGatewayActivity::class.java.name, gateway.component?.className)
        // The gateway is built from that same intent; 400 ms of looper time lets it start the
        // checkout.
        val gatewayScreen = Robolectric.buildActivity(PaymentGatewayActivity::class.java, gateway).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val checkout = shadowOf(gatewayScreen.get()).nextStartedActivityForResult.intent
        // Turned while the checkout is open: the recreated gateway starts no second checkout and still gets the result.
        val payment = gatewayScreen.recreate().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shadowOf(payment).nextStartedActivityForResult)
        // Built on its own, the checkout activity ends as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(CheckoutActivity::class.java, checkout).setup().get()).resultCode)
        // The checkout's result goes to the recreated gateway, which then finishes.
        shadowOf(payment).receiveResult(checkout, Activity.RESULT_CANCELED, null)
        assertTrue(payment.isFinishing)
        // The gateway's cancel goes back to MainActivity. "Payment processing..." is the toast
        // verifyPaymentStatus shows when all its attempts miss.
        activity { shadowOf(it).receiveResult(gateway, Activity.RESULT_CANCELED, null) }
        // Each round also adds 2 s to the compose clock, which passes the 2 s gaps between
        // verification attempts.
        until { compose.mainClock.advanceTimeBy(2_000); ShadowToast.getTextOfLatestToast() == "Payment processing..." }
        // Neither the refused sixth message nor the unpaid order stored anything.
        assertEquals(5, thread(bob, ann).size)
    }

    @Test
    fun blockStopsTheOtherSidesMessagesUntilUnblocked() {
        val ann = account("Ann")
        val bob = account("Bob")
        send(bob, ann, "Before the block")
        chat(ann, bob)
        compose.onNodeWithContentDescription("More options").performClick()
        // Ann blocks Bob from the chat menu, and the item then reads "Blocked".
        compose.onNodeWithText("Block").performClick()
        waitForText("Blocked")

        // Now as Bob: his send is refused with a toast and nothing is stored.
        chat(bob, ann)
        typeAndSend("After the block", stored = false)
        until { ShadowToast.getTextOfLatestToast() == "You cannot message this user" }
        assertEquals(listOf("Before the block"), thread(ann, bob).map { it.message })

        // Ann unblocks (the toggle her menu calls): Bob's open chat sends again.
        runBlocking { getChatService().toggleBlock(ann.user.id, ann.tableSource, bob.user.id, bob.tableSource, ann.token) }
        // toggleBlock flips the block, so Ann's second call lifts it and Bob's still-open chat
        // sends again.
        typeAndSend("Are you still there?")
        assertEquals(listOf("Before the block", "Are you still there?"), thread(ann, bob).map { it.message })
    }

    /** A call screen with every text its status line shows. */
    private class Call(val controller: ActivityController<IncomingCallActivity>) {
        /**
         * Every status text in the order it was set, so states that pass quickly can still be
         * checked later.
         */
        val statuses = mutableListOf<String>()
        val activity: IncomingCallActivity get() = controller.get()
        /**
         * The listener is added after setup, so texts set during setup are not recorded.
         */
        init {
            activity.findViewById<TextView>(R.id.callStatus).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { statuses += s.toString() }
            })
        }
        fun click(id: Int) = activity.findViewById<ImageButton>(id).performClick()
        /**
         * Takes the activity through pause, stop and destroy once the test is done with it.
         */
        fun end() = controller.pause().stop().destroy()
    }

    /** The call screen the chat just started. */
    private fun startedCall(): Intent = activity { shadowOf(it).nextStartedActivity }.also {
        // Fails unless the app's last started activity is the call screen.
        assertEquals(IncomingCallActivity::class.java.name, it.component?.className)
    }

    /**
     * Builds and sets up a real IncomingCallActivity from the intent the app started.
     */
    private fun callScreen(intent: Intent) = Call(Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup())

    @Test
    fun aVideoCallConnectsBothSidesAndHangsUpThenADeclinedCallClosesTheCaller() {
        val ann = account("Ann")
        val bob = account("Bob")
        send(bob, ann, "Call me")

        // Ann places a video call from the chat bar: her call screen sends the offer at once.
        chat(ann, bob)
        // With is_incoming false, Ann's screen acts as the caller.
        compose.onNodeWithContentDescription("Video call").performClick()
        val placed = startedCall()
        assertFalse(placed.getBooleanExtra("is_incoming", true))
        val caller = callScreen(placed)
        // Placing the call also started CallService.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Bob's chat shows the overlay; Accept opens his call screen as a video call, where he accepts.
        chat(bob, ann)
        // Bob's chat shows the ringing overlay once it sees Ann's offer.
        waitForText("Incoming Call from Ann")
        compose.onNodeWithText("Accept").performClick()
        val offered = startedCall()
        // Accepting from the overlay passes is_video true on to his call screen.
        assertTrue(offered.getBooleanExtra("is_video", false))
        val callee = callScreen(offered)
        callee.click(R.id.btnAccept)

        // Both screens have to report Connected.
        until { "Connected" in caller.statuses && "Connected" in callee.statuses }
        // Both timers then run. The caller must reach "00:02" and the callee at least "00:01"; a
        // string comparison works because both are zero-padded mm:ss.
        until { caller.statuses.last() == "00:02" && callee.statuses.last() >= "00:01" }
        // The status right after Connected is the timer starting at "00:00".
        assertEquals("00:00", caller.statuses[caller.statuses.indexOf("Connected") + 1])

        // Ann hangs up: both screens close and the call service stops.
        caller.click(R.id.btnDecline)
        // btnDecline hangs up once the call is connected, and the caller's screen finishes at
        // once.
        assertTrue(caller.activity.isFinishing)
        // The callee's screen closes too.
        until { callee.activity.isFinishing }
        // nextStoppedService shows CallService was stopped.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        caller.end(); callee.end()

        // Bob calls back from his open chat, and his offer reaches Ann as a push does: her screen still rings
        // after its first polls (no hangup of the ended call is handed out), and declining it closes Bob's.
        compose.onNodeWithContentDescription("Voice call").performClick()
        // Bob's chat is still open, so he calls back with voice only.
        val second = callScreen(startedCall())
        // The app is closed, so Ann hears of this call only through the push, not through an open
        // chat.
        scenario!!.close(); scenario = null
        var offers = 0
        // Counts broadcasts of action "offer": one from the push, and more when the ringing
        // screen's polls hand the offer out again.
        val offerCounter = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { if (intent.getStringExtra("action") == "offer") offers++ }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(offerCounter, IntentFilter(MyFirebaseMessagingService.ACTION_RTC_SIGNAL))
        // Ann's session is saved as the account that gets the push.
        UserCacheManager.getInstance(app).saveLoginData(ann.user, ann.token, ann.tableSource)
        // A data message shaped like the backend's RTC_SIGNAL push: an audio-only offer from Bob.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            mapOf("type" to "RTC_SIGNAL", "action" to "offer", "payload" to "v=0", "is_video" to "false", "sender_id" to "${bob.user.id}",
                "sender_type" to bob.tableSource, "sender_name" to "Bob").forEach { (k, v) -> putString(k, v) }
        }))
        // The push starts the call screen, which is built here from that intent.
        val ringing = callScreen(shadowOf(app).nextStartedActivity)
        val rang = SystemClock.uptimeMillis()
        // Waits for two offers and at least 3 s of uptime, so the screen has polled and still has
        // not ended.
        until { offers >= 2 && SystemClock.uptimeMillis() - rang >= 3000 } // the push's and the first poll's
        LocalBroadcastManager.getInstance(app).unregisterReceiver(offerCounter)
        assertFalse(ringing.activity.isFinishing)
        // "Audio Call" in the status shows that is_video false was kept and that the screen is
        // still ringing.
        assertEquals("Audio Call", ringing.activity.findViewById<TextView>(R.id.callStatus).text.toString())
        // Ann declines, and Bob's screen must then close.
        ringing.click(R.id.btnDecline)
        until { second.activity.isFinishing }
        second.end(); ringing.end()

        // A third call, which Bob declines from his chat's overlay: Ann's call screen closes.
        chat(ann, bob)
        // A third call: Ann calls again from a newly opened chat.
        compose.onNodeWithContentDescription("Voice call").performClick()
        val third = callScreen(startedCall())
        chat(bob, ann)
        waitForText("Incoming Call from Ann")
        // Ann's screen stays open until Bob answers.
        assertFalse(third.activity.isFinishing)
        // Declining from Bob's overlay closes Ann's call screen.
        compose.onNodeWithText("Decline").performClick()
        until { third.activity.isFinishing }
        third.end()
    }
}
