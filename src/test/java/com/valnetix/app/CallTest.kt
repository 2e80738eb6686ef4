package com.valnetix.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageButton
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.CallService
import com.valnetix.app.ui.theme.IncomingCallActivity
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.app.ui.theme.getChatService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Two accounts call each other from their chats, with the stub server passing the signals. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class CallTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var chat: ActivityScenario<MainActivity>? = null

    @After fun close() { chat?.close() }

    private fun account(name: String): TestBackend.Session {
        val username = name + System.nanoTime() % 1_000_000_000
        TestBackend.register(username, "name" to name)
        return TestBackend.signIn(username)
    }

    /** Moves both clocks on (the screens poll every few seconds) until the check holds. */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.mainClock.advanceTimeBy(500)
        check()
    }

    /** The app signed in as [me], on the chat with [other] (map, inbox, conversation). */
    private fun openChat(me: TestBackend.Session, other: TestBackend.Session) {
        chat?.close()
        UserCacheManager.getInstance(app).saveLoginData(me.user, me.token, me.tableSource)
        chat = ActivityScenario.launch(MainActivity::class.java)
        until { compose.onAllNodesWithContentDescription("Inbox").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Inbox").performClick()
        until { compose.onAllNodesWithText(other.user.name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(other.user.name).performClick()
        until { compose.onAllNodesWithText("Type a message").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun startedCall(): Intent {
        lateinit var intent: Intent
        chat!!.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(IncomingCallActivity::class.java.name, intent.component?.className)
        return intent
    }

    /** The call screen with every text its status line shows. */
    private class Call(val controller: ActivityController<IncomingCallActivity>) {
        val statuses = mutableListOf<String>()
        val activity: IncomingCallActivity get() = controller.get()
        init {
            activity.findViewById<TextView>(R.id.callStatus).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { statuses += s.toString() }
            })
        }
        fun click(id: Int) = activity.findViewById<ImageButton>(id).performClick()
        fun end() { if (!activity.isDestroyed) controller.pause().stop().destroy() }
    }

    private fun callScreen(intent: Intent) = Call(Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup())

    private fun drainSignals(vararg who: TestBackend.Session) = runBlocking {
        who.forEach { getChatService().getCallSignals(it.user.id, it.tableSource, it.token) }
    }

    @Test
    fun aVideoCallConnectsBothSidesAndHangsUpThenADeclinedCallClosesTheCaller() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val ann = account("Ann")
        val bob = account("Bob")
        runBlocking { getChatService().sendMessage(bob.user.id, bob.tableSource, ann.user.id, ann.tableSource, "Call me", bob.token) }

        // Ann places a video call from the chat bar: her call screen sends the offer at once.
        openChat(ann, bob)
        compose.onNodeWithContentDescription("Video call").performClick()
        val placed = startedCall()
        assertFalse(placed.getBooleanExtra("is_incoming", true))
        val caller = callScreen(placed)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Bob's chat shows the overlay; Accept opens his call screen as a video call, where he accepts.
        openChat(bob, ann)
        until { compose.onAllNodesWithText("Incoming Call from Ann").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Accept").performClick()
        val offered = startedCall()
        assertTrue(offered.getBooleanExtra("is_video", false))
        val callee = callScreen(offered)
        callee.click(R.id.btnAccept)

        until { "Connected" in caller.statuses && "Connected" in callee.statuses }
        until { caller.statuses.last() == "00:02" && callee.statuses.last() >= "00:01" }
        assertEquals("00:00", caller.statuses[caller.statuses.indexOf("Connected") + 1])

        // Ann hangs up: both screens close and the call service stops.
        caller.click(R.id.btnDecline)
        assertTrue(caller.activity.isFinishing)
        until { callee.activity.isFinishing }
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        caller.end(); callee.end()

        // Another call, which Bob declines from his chat's overlay: Ann's call screen closes.
        drainSignals(ann, bob)
        openChat(ann, bob)
        compose.onNodeWithContentDescription("Voice call").performClick()
        val second = callScreen(startedCall())
        openChat(bob, ann)
        until { compose.onAllNodesWithText("Incoming Call from Ann").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(second.activity.isFinishing)
        compose.onNodeWithText("Decline").performClick()
        until { second.activity.isFinishing }
        second.end()
    }
}
