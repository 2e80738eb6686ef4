/*
 * Runs MainActivity under Robolectric with location granted, the last GPS fix set to a fixed
 * point, and the test backend behind it. The map test registers accounts at latitude offsets from
 * that point and reads the osmdroid markers back as a map from offset to pixel colour. Other tests
 * cover signing in with a code, the account screen and its pages, logout, and paying for premium
 * and for bills through the gateway and checkout activities. A per-test rule picks the compose
 * dispatcher, and helpers walk the view tree, replay activities started for a result and wait for
 * toasts.
 */
package com.valnetix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valdano.intent.sdk.api.CheckoutActivity
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.UserCacheManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Signed in at a set position (Sydney) with accounts registered around it; through MainActivity and the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@OptIn(ExperimentalTestApi::class)
class MapAccountTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every position in the tests is given relative to this latitude and longitude pair.
     */
    private val here = -33.87 to 151.21
    /**
     * Up to five digits of nanoTime keep this run's usernames and work titles apart from those of
     * earlier runs on the same backend.
     */
    private val tag = System.nanoTime() % 100000
    /**
     * Registration fields for a point dLat degrees north of here at the same longitude. A degree
     * of latitude is about 111 km, so 0.003 is about 330 m and 0.05 about 5.5 km.
     */
    private fun near(dLat: Double) = arrayOf("latitude" to "${here.first + dLat}", "longitude" to "${here.second}")

    // Sign-in navigates after the server's answer, so its test runs the screens' coroutines on the main thread, as on a
    // device (StandardTestDispatcher); the others keep the default one, as the account screen's ad rotation never idles on that.
    private lateinit var rule: ComposeTestRule
    /**
     * The compose rule is built per test from the method name, then wraps that test's statement.
     */
    @get:Rule val rules = TestRule { base, test ->
        rule = if (test.methodName.startsWith("signingIn")) createEmptyComposeRule(StandardTestDispatcher()) else createEmptyComposeRule()
        rule.apply(base, test)
    }
    /**
     * Set by onActivity at launch; the view-tree helpers read its window.
     */
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    /**
     * The test's own account is "me" plus the tag; the app is launched after sign-in.
     */
    private fun launchSignedIn(name: String): TestBackend.Session {
        TestBackend.register("me$tag", "name" to name)
        val session = TestBackend.signIn("me$tag")
        launchHere()
        return session
    }

    private fun launchHere() {
        // Only location is granted here; the fix set below is the last known GPS position the app
        // can read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = here.first; longitude = here.second; time = 1 })
        // onActivity runs during the launch call and keeps the activity for the helpers.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * A pin is told by one pixel at (24, 24) of its bitmap, so the pin drawables must differ
     * there.
     */
    private fun colour(res: Int) = (ContextCompat.getDrawable(app, res) as BitmapDrawable).bitmap.getPixel(24, 24)

    /**
     * The view and all its descendants, depth-first, each parent before its children.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    /**
     * The first view of type T in that order, or null.
     */
    private inline fun <reified T : View> find(v: View): T? = views(v).filterIsInstance<T>().firstOrNull()

    /**
     * The map is an Android view inside the window, so it is found by walking the decor view.
     */
    private fun mapView() = find<MapView>(activity.window.decorView)!!

    /** Latitude offset from here (in thousandths) → the pin's colour. */
    private fun pins() = mapView().overlays.filterIsInstance<Marker>().associate {
        // For example, a marker 0.003 degrees north maps to 3. A null icon gives a null colour,
        // and markers that round to the same offset overwrite one another.
        Math.round((it.position.latitude - here.first) * 1000).toInt() to (it.icon as BitmapDrawable?)?.bitmap?.getPixel(24, 24)
    }

    private fun awaitPins(expected: Map<Int, Int>) {
        // Waits up to 10 s. On timeout, the assertion below reports the difference instead of a
        // timeout error.
        runCatching { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); pins() == expected } }
        assertEquals(expected, pins())
    }

    @Test
    fun mapPinsAccountsWithinTheRadiusByGenderFiltersByWorkAndOpensAChat() {
        // Four accounts around here: male 0.003 north with an empty age, female 0.004 south, other
        // 0.006 north, and one 0.05 north that gets no pin.
        TestBackend.register("harp$tag", "gender" to "Male", "work" to "Harpist $tag", "age" to "", *near(0.003))
        TestBackend.register("mira$tag", "gender" to "Female", "work" to "Harp Maker $tag", *near(-0.004))
        TestBackend.register("kai$tag", "gender" to "Other", "work" to "Baker $tag", *near(0.006))
        TestBackend.register("far$tag", "gender" to "Female", "work" to "Harpist $tag", *near(0.05))
        launchSignedIn("Asha Rao")
        // 0 is my own pin, drawn with the plain icon; each of the others has its gender's icon.
        awaitPins(mapOf(0 to colour(R.drawable.ic_pin), 3 to colour(R.drawable.ic_pin_male),
            -4 to colour(R.drawable.ic_pin_female), 6 to colour(R.drawable.ic_pin_other)))

        // "harp" matches both Harpist and Harp Maker; both work titles carry this run's tag.
        rule.onNodeWithText("Filter by work").performTextInput("harp")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Harpist", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Harp Maker", substring = true).assertExists()
        // Picking Harpist leaves only my pin and the harpist's.
        rule.onNodeWithText("Harpist", substring = true).performClick()
        awaitPins(mapOf(0 to colour(R.drawable.ic_pin), 3 to colour(R.drawable.ic_pin_male)))

        // After the filter, the harpist is the only marker with a UserInfoWindow.
        val harpist = mapView().overlays.filterIsInstance<Marker>().first { it.infoWindow is UserInfoWindow }
        // Opened again and again, the popup leaves no map listener behind; an account without an age shows none.
        val listeners = { (MapView::class.java.getDeclaredField("mListners").apply { isAccessible = true }.get(mapView()) as List<*>).size }
        // The count of map listeners comes from MapView's private mListners list, read by
        // reflection.
        val before = listeners()
        repeat(3) { harpist.showInfoWindow(); harpist.closeInfoWindow() }
        assertEquals(before, listeners())
        harpist.showInfoWindow()
        // The empty age given at registration is shown as "Age N/A" next to the gender.
        assertTrue(views(harpist.infoWindow.view).any { (it as? TextView)?.text?.toString() == "Age N/A  •  Male" })
        // The popup's first button opens a chat, whose screen shows "Harp" followed by the tag.
        find<Button>(harpist.infoWindow.view)!!.performClick()
        rule.onNodeWithText("Harp$tag", substring = true).assertExists()
    }

    @Test
    fun signingInThroughTheScreensDrawsMyPositionWithItsIcon() {
        // Registered but not signed in, so the test goes through the login screens.
        TestBackend.register("me$tag")
        UserCacheManager.getInstance(app).logout()
        launchHere()
        // Finds an editable field by its label text.
        fun type(label: String, value: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)
        // Each round moves the compose clock and runs the main looper, so coroutines queued on the
        // test dispatcher run.
        fun until(check: () -> Boolean) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idle(); check() }
        type("Username", "me$tag")
        type("Password", TestBackend.PASSWORD)
        rule.onNodeWithText("Login").performClick()
        until { rule.onAllNodes(hasText("Code")).fetchSemanticsNodes().isNotEmpty() }
        // The code the backend last issued to this user, read from the backend itself.
        type("Code", TestBackend.lastCode("me$tag")!!)
        rule.onNodeWithText("Verify").performClick()
        until { find<MapView>(activity.window.decorView) != null }
        rule.waitForIdle() // the navigation settled: any second map view is there or gone
        // Pin 0 is my own position. On timeout, the assertion reports what was found.
        runCatching { until { pins()[0] != null } }
        assertEquals(colour(R.drawable.ic_pin), pins()[0])
    }

    @Test
    fun accountShowsTheSignedInUserAndLogoutReturnsToSignInWithTheSessionGone() {
        launchSignedIn("Asha Rao")
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Asha Rao").assertExists()
        // A new account is on the free plan.
        rule.onNodeWithText("Free plan").assertExists()
        // Logout is below the fold, so it is scrolled into view first.
        rule.onNodeWithText("Logout").performScrollTo().performClick()
        // The sign-up link marks the sign-in screen.
        rule.onNodeWithText("Create an account").assertExists()
        // Logout also clears the cached session.
        assertFalse(UserCacheManager.getInstance(app).isLoggedIn())
    }

    @Test
    fun aboutPrivacyTermsAndContactEachOpenFromTheAccountScreenWithTheirHeadingAndBackReturns() {
        launchSignedIn("Lee Wong")
        rule.onNodeWithContentDescription("Account").performClick()
        // Each page is opened from the account list and checked by its heading and a phrase from
        // its body.
        listOf("About Us" to "Your Local Business Discovery Platform", "Privacy Policy" to "your privacy and security",
            "Terms & Conditions" to "Effective Date", "Contact Us" to "support@meetlocal.example").forEach { (item, text) ->
            rule.onNodeWithText(item).performScrollTo().performClick()
            rule.onNodeWithText(item).assertExists()
            rule.onNodeWithText(text, substring = true).assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
            // Back lands on the account screen again, which shows the name.
            rule.onNodeWithText("Lee Wong").assertExists()
        }
    }

    /** Plays the activity the app started for a result (the gateway hands on to the checkout stand-in, where Cancel is pressed) and hands its result back. */
    private fun checkout(from: Activity) {
        // The last activity that from started for a result.
        val started = shadowOf(from).nextStartedActivityForResult
        // The class named in the intent is built and set up with that intent, as the system would
        // start it.
        @Suppress("UNCHECKED_CAST")
        val child = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup().get()
        // Lets the child's start-up run; for the gateway, that starts the checkout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // At the checkout its first button is pressed. Any other activity is played one level
        // deeper, in turn.
        if (child is CheckoutActivity) find<Button>(child.window.decorView)!!.performClick() else checkout(child)
        // The child's result code and data go back to from.
        shadowOf(from).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun awaitToast(text: String) {
        // Verification waits 2 s between attempts, so about 48 s must pass on the compose clock
        // before the pending toast; each round adds 500 ms.
        runCatching { rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(500); ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buyingPremiumRunsTheCheckoutAndEndsOnThePaymentResultToastAndTheAccountScreen() {
        launchSignedIn("Ravi Das")
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Buy Premium").performScrollTo().performClick()
        // The gateway is started for a result after the purchase request, so the test waits until
        // it appears.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).peekNextStartedActivityForResult() != null }
        checkout(activity)
        rule.waitForIdle()
        // A cancelled payment's toast names the state and an order id that begins with ORD.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment CANCELLED (Order ID: ORD"))
        rule.onNodeWithText("Ravi Das").assertExists()
        // Still on the free plan.
        rule.onNodeWithText("Free plan").assertExists()
    }

    @Test
    fun billsShowPaidAndUnpaidAmountsAndPayingOneStaysUnpaidUntilTheServerMarksItPaid() {
        val me = launchSignedIn("Nia Kim")
        // A direct API client, used to create two orders before the bills screen opens.
        val api = ApiClient.getClientForChat().create(ChatApiService::class.java)
        // Each token request creates an unpaid order; the first order's id is kept so it can be
        // marked paid later.
        val first = runBlocking { api.getPhonePeToken(me.user.id, me.tableSource, me.token).body()!!.orderId!! }
        runBlocking { api.getPhonePeToken(me.user.id, me.tableSource, me.token) }
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Billing & Invoices").performScrollTo().performClick()
        fun colours() = rule.onAllNodesWithText("₹99.0").fetchSemanticsNodes().map { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.style.color
        }
        // Two bills of 99.0, both unpaid.
        rule.waitUntil(10_000) { colours().size == 2 }
        assertEquals(listOf(Color.Red, Color.Red), colours())

        // Clickable nodes other than Back. Index 1 is the first order's bill, as the colours
        // checked after it is paid show.
        val payFirst = rule.onAllNodes(hasClickAction() and !hasContentDescription("Back"))[1]
        payFirst.performClick()
        checkout(activity)
        // Every check on the unpaid order misses, so it ends pending and both bills stay red.
        awaitToast("Payment processing...")
        assertEquals(listOf(Color.Red, Color.Red), colours())

        // The server now reports the first order as paid, so paying it again activates premium.
        TestBackend.markOrderPaid(first)
        payFirst.performClick()
        checkout(activity)
        awaitToast("Premium Activated!")
        // Only the second item, the first order, takes the paid colour.
        rule.waitUntil(10_000) { colours() == listOf(Color.Red, Color(0xFF2E7D32)) }

        // Premium now: cancelling the checkout of the other, unpaid bill keeps the end date.
        val until = UserCacheManager.getInstance(app).getSubscriptionUntil()!!
        // Clears old toasts so the next wait cannot match the earlier "Premium Activated!".
        ShadowToast.reset()
        // The other bill, still unpaid.
        rule.onAllNodes(hasClickAction() and !hasContentDescription("Back"))[0].performClick()
        checkout(activity)
        // Verification also accepts isPremiumActive, which is now true for this account, so the
        // cancelled checkout still ends in the activation toast.
        awaitToast("Premium Activated!")
        rule.onNodeWithContentDescription("Back").performClick()
        // The end date shown is the one saved before, so the second activation kept it.
        rule.onNodeWithText("Premium active until $until").assertExists()
    }
}
