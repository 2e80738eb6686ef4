package com.valnetix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.PaymentGatewayActivity
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.app.ui.theme.getChatService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The inbox and the chat, opened in MainActivity against the stub server with several accounts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class InboxChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val open = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun close() = open.forEach { it.close() }

    private fun account(name: String, vararg fields: Pair<String, String>): TestBackend.Session {
        val username = name + System.nanoTime() % 1_000_000_000
        TestBackend.register(username, "name" to name, *fields)
        return TestBackend.signIn(username)
    }

    /** Starts the app signed in as [me] and opens the inbox from the map. */
    private fun inbox(me: TestBackend.Session): ActivityScenario<MainActivity> {
        UserCacheManager.getInstance(app).saveLoginData(me.user, me.token, me.tableSource)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { open += it }
        until { compose.onAllNodesWithContentDescription("Inbox").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Inbox").performClick()
        waitForText("Messages")
        return scenario
    }

    /** The inbox, then the conversation with [other]. */
    private fun chat(me: TestBackend.Session, other: TestBackend.Session): ActivityScenario<MainActivity> {
        val scenario = inbox(me)
        waitForText(other.user.name)
        compose.onNodeWithText(other.user.name).performClick()
        waitForText("Type a message")
        until { compose.onAllNodesWithText("Messages").fetchSemanticsNodes().isEmpty() }
        return scenario
    }

    private fun send(from: TestBackend.Session, to: TestBackend.Session, text: String) = runBlocking {
        getChatService().sendMessage(from.user.id, from.tableSource, to.user.id, to.tableSource, text, from.token).body()!!
    }

    private fun thread(me: TestBackend.Session, other: TestBackend.Session) = runBlocking {
        getChatService().getMessages(me.user.id, me.tableSource, other.user.id, other.tableSource, me.token).body()!!.messages
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(10_000, check)

    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun typeAndSend(text: String) {
        compose.onNodeWithText("Type a message").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun inboxListsConversationsNewestFirstWithUnreadCountsAndOpensThem() {
        val ann = account("Ann")
        val bob = account("Bob")
        val cat = account("Cat", "photo" to "uploadwebphoto/logocf1.png")
        send(bob, ann, "Hi from Bob")
        send(cat, ann, "First from Cat")
        send(cat, ann, "Second from Cat")

        val scenario = inbox(ann)
        waitForText("Bob")
        val catTop = compose.onNodeWithText("Cat").fetchSemanticsNode().boundsInRoot.top
        val bobTop = compose.onNodeWithText("Bob").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest conversation first", catTop < bobTop)
        compose.onNodeWithText("Second from Cat").assertIsDisplayed()
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()

        // Cat has a photo, Bob has none (an empty route segment): both chats open with their messages.
        compose.onNodeWithText("Cat").performClick()
        waitForText("First from Cat")
        compose.waitForIdle()
        compose.onNodeWithText("Second from Cat").assertIsDisplayed()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Bob")
        compose.onNodeWithText("Bob").performClick()
        waitForText("Type a message")
        until { compose.onAllNodesWithText("Messages").fetchSemanticsNodes().isEmpty() }
        waitForText("Hi from Bob")
    }

    @Test
    fun aFailingServerShowsTheErrorView() {
        val ann = account("Ann")
        inbox(TestBackend.Session(ann.user, "expired-token", ann.tableSource))
        waitForText("Error loading inbox")
        compose.onNodeWithText("Server error 401").assertIsDisplayed()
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
        compose.onNodeWithContentDescription("Attach").performClick()
        lateinit var picker: Intent
        open.last().onActivity { picker = shadowOf(it).nextStartedActivityForResult.intent }
        open.last().onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        waitForText("Image attached")
        compose.onNodeWithContentDescription("Send").performClick()
        until { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        val sent = thread(ann, bob)
        assertEquals(listOf("Hi Ann", "Hello Bob", ""), sent.map { it.message })
        assertEquals("image", sent[2].file_type)
        open.removeLast().close()

        inbox(bob)
        waitForText("Ann")
        compose.onNodeWithText("2").assertIsDisplayed()
    }

    @Test
    fun pastTheFreeAllowanceThePaymentDialogAppearsAndNothingIsStored() {
        val ann = account("Ann")
        val bob = account("Bob")
        repeat(5) { send(ann, bob, "Free $it") }
        val scenario = chat(ann, bob)
        waitForText("Free 4")
        typeAndSend("Sixth message")
        waitForText("Payment required")
        compose.onNodeWithText("Pay ₹99.0").assertIsDisplayed()
        assertEquals(5, thread(bob, ann).size)

        // Paying opens the checkout stand-in, which always ends unpaid: the check ends pending.
        compose.onNodeWithText("Pay ₹99.0").performClick()
        lateinit var gateway: Intent
        scenario.onActivity { gateway = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(PaymentGatewayActivity::class.java.name, gateway.component?.className)
        val payment = Robolectric.buildActivity(PaymentGatewayActivity::class.java, gateway).setup()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        val checkout = shadowOf(payment.get()).nextStartedActivityForResult.intent
        val checkoutActivity = Robolectric.buildActivity(com.valdano.intent.sdk.api.CheckoutActivity::class.java, checkout).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkoutActivity).resultCode)
        shadowOf(payment.get()).receiveResult(checkout, Activity.RESULT_CANCELED, null)
        assertTrue(payment.get().isFinishing)
        scenario.onActivity { shadowOf(it).receiveResult(gateway, Activity.RESULT_CANCELED, null) }
        until { compose.mainClock.advanceTimeBy(2_000); ShadowToast.getTextOfLatestToast() == "Payment processing..." }
        assertEquals(5, thread(bob, ann).size)
    }

    @Test
    fun blockStopsTheOtherSidesMessages() {
        val ann = account("Ann")
        val bob = account("Bob")
        send(bob, ann, "Before the block")
        chat(ann, bob)
        waitForText("Before the block")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Block").performClick()
        waitForText("Blocked")
        open.removeLast().close()

        chat(bob, ann)
        waitForText("Before the block")
        typeAndSend("After the block")
        until { ShadowToast.getTextOfLatestToast() == "You cannot message this user" }
        assertEquals(listOf("Before the block"), thread(ann, bob).map { it.message })
    }
}
