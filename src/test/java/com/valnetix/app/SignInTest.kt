/*
 * Each test registers its own tagged account, launches MainActivity and drives the Compose screens
 * by their visible text. Every click or typed value is followed by a one-second advance of the
 * test clock. Assertions then read the screen, the cached session or the server's stored account.
 * The setup resets the server address and logs out the cache. The teardown closes the scenario, so
 * each test must call launch first.
 */
package com.valnetix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.UserCacheManager
import java.io.ByteArrayInputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, one-time code, registration and forgot password, through MainActivity and the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough for the whole sign-up form
@OptIn(ExperimentalTestApi::class)
class SignInTest {
    // The screens' coroutines resume on this dispatcher, on the main thread as on a device (the default
    // unconfined one would go on in OkHttp's thread and navigate from there); the test clock runs them.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use fetches the application context of the current sandbox.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Logging out first keeps a session cached by an earlier test from skipping the sign-in
     * screen.
     */
    @Before fun start() { TestBackend.start(); UserCacheManager.getInstance(app).logout() }
    @After fun stop() { scenario.close(); compose.waitForIdle(); UserCacheManager.getInstance(app).logout() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Moves the virtual clock by one second, which runs the screens' coroutines queued on the test
     * dispatcher.
     */
    private fun pump() = compose.mainClock.advanceTimeBy(1_000)
    /**
     * Waits up to ten seconds of real time and advances the clock before each check, so network
     * replies can turn into screen text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { pump(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); pump() }
    /**
     * Finds the field by its label and clears it first, so retyping replaces the old value instead
     * of adding to it.
     */
    private fun type(label: String, value: String) { compose.onNodeWithText(label).performTextClearance(); compose.onNodeWithText(label).performTextInput(value); pump() }
    private fun signIn(username: String, password: String) { type("Username", username); type("Password", password); click("Login") }
    /**
     * JUnit creates a new instance for each test, so each test gets its own tag and its usernames
     * don't collide.
     */
    private val tag = System.nanoTime() % 100000

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestBackend.register("ravi$tag")
        launch()
        signIn("ravi$tag", "wrong")
        waitFor("Invalid username or password")
        // The screen stays on "Welcome" after the server refuses the password.
        compose.onNodeWithText("Welcome").assertExists()
    }

    @Test
    fun theCodeFromTheServersLogOpensTheMapAndCachesTheSession_aWrongOneKeepsTheScreen() {
        val id = TestBackend.register("ravi$tag")
        launch()
        signIn("ravi$tag", TestBackend.PASSWORD)
        waitFor("Verification")
        // A made-up seven-character code that the server rejects.
        type("Code", "000000x")
        click("Verify")
        waitFor("Invalid code")
        compose.onNodeWithText("Verification").assertExists()

        // The real code, read from what the server printed for this username.
        type("Code", TestBackend.lastCode("ravi$tag")!!)
        click("Verify")
        // The session is only checked once a MapView appears somewhere in the activity's view
        // tree; the tree is walked on the main thread through onActivity.
        compose.waitUntil(10_000) { pump(); var found = false; scenario.onActivity { found = it.hasMap() }; found }
        val cache = UserCacheManager.getInstance(app)
        assertTrue(cache.isLoggedIn())
        assertEquals(id, cache.getUserId())
        // The cached table source is "user", the same account_type the account was registered
        // with.
        assertEquals("user", cache.getTableSource())
    }

    @Test
    fun registerFromTheTypeScreenThroughTheFormWithAWorkSuggestionKeepsEveryField() {
        // The default work of this account is "Plumber", so typing "plumb" in the form can offer
        // it as a suggestion.
        TestBackend.register("pipe$tag") // a plumber, for the work suggestions
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The form records this simulated GPS fix, which comes back as latitude "12.97000000".
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis() })
        val photo = Uri.parse("content://media/picked/1")
        // The picked photo URI resolves to three bytes, enough for the upload to read.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        launch()
        click("Create an account")
        click("Business")
        type("Enter Your Real Name*", "Asha Rao")
        type("Username*", "asha")
        type("Password*", "Secret@123")
        type("Mobile Number*", "9876543211")
        type("What You Are Doing?*", "plumb")
        waitFor("Plumber")
        click("Plumber")
        click("Select Gender")
        click("Female")
        type("Age*", "30")
        click("Select Profile Photo*")
        // Answers the photo picker by returning the intent the activity started, with RESULT_OK
        // and the photo URI.
        scenario.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo)) } }
        click("Create")
        // "asha" has no digit, so the form rejects it before anything is sent to the server.
        waitFor("Username must be at least 3 characters, contain at least one number, and have no spaces")

        // The tag adds at least one digit, so this username passes the rule.
        type("Username*", "asha$tag")
        click("Create")
        waitFor("Registration Successful!")
        compose.onNodeWithText("asha$tag").assertExists()
        click("Go to Login")
        waitFor("Welcome")
        // Signs in straight on the server to read back every field the form stored.
        val user = TestBackend.signIn("asha$tag", "Secret@123").user
        assertEquals(listOf("Asha Rao", "9876543211", "Plumber", "Female", "30", "12.97000000"),
            listOf(user.name, user.mobile, user.work, user.gender, user.age, user.latitude))
    }

    @Test
    fun forgotPasswordSetsANewOneThatSignsIn() {
        TestBackend.register("ravi$tag")
        launch()
        click("Forgot Password?")
        type("Username", "ravi$tag")
        // This is the mobile number every account gets from register, and the reset needs it to
        // match.
        type("Mobile Number", "9876543210")
        type("New Password", "New@12345")
        click("Reset Password")
        waitFor("Password updated")
        click("Back to Login")
        signIn("ravi$tag", "New@12345")
        // Reaching Verification shows the server accepted the new password.
        waitFor("Verification")
    }

    private fun Activity.hasMap(): Boolean {
        // Recursively searches the view group's children for a MapView.
        fun find(v: View): Boolean = v is MapView || (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(window.decorView)
    }
}
