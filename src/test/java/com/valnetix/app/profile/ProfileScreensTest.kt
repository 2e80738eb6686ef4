/*
 * Drives MainActivity's profile screens end to end under Robolectric against TestBackend, and
 * checks what a save leaves behind. The check is made either on screen after the screen is
 * reopened, or straight from the server. Most tests start with open, which registers and signs in
 * a username, launches the activity into scenario and opens one account menu. The other helpers
 * then find nodes through the compose rule, waiting up to ten seconds for text. File pickers are
 * answered through the scenario's shadow activity, so scenario must be set before those steps.
 */
package com.valnetix.app.profile

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.valnetix.app.MainActivity
import com.valnetix.app.TestBackend
import com.valnetix.app.ui.theme.ApiClient
import com.valnetix.app.ui.theme.ChatApiService
import com.valnetix.app.ui.theme.LoginRequest
import com.valnetix.app.ui.theme.UserCacheManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    /**
     * createEmptyComposeRule starts no activity of its own. It reaches whatever Compose content
     * the MainActivity launched through ActivityScenario shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api get() = ApiClient.getClientForChat().create(ChatApiService::class.java)
    /**
     * Set by open or by a test's own launch; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startServer() { TestBackend.start() }

    /** Signs [username] in, starts the app on the map and opens [menu] from the account screen. */
    private fun open(username: String, menu: String): TestBackend.Session {
        // The account must exist before signIn. The returned session carries the user, token and
        // table source that later server checks use.
        TestBackend.register(username)
        val session = TestBackend.signIn(username)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText(menu).performScrollTo().performClick()
        return session
    }

    private fun see(text: String): SemanticsNodeInteraction {
        // hasText matches a node's text and, for text fields, its editable text, so this also
        // waits for a field's value. An action on the node returned fails when more than one node
        // shows the text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasText(text))
    }

    /** A snackbar message: seen, then waited out so it no longer covers the buttons below it. */
    private fun message(text: String) {
        see(text)
        // The second wait needs the text gone again; a message that never disappears makes it
        // throw after ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Of the nodes showing value, only the editable one is taken, so a label or message with the
     * same text does not clash.
     */
    private fun field(value: String) = see(value).let { compose.onNode(hasText(value) and hasSetTextAction()) }

    /**
     * assertExists confirms the back press reached the account menu before the caller clicks the
     * next entry.
     */
    private fun back() { compose.onNodeWithContentDescription("Back").performClick(); compose.onNodeWithText("Edit My Profile").assertExists() }

    @Test
    fun editMyProfileShowsTheAccountAndKeepsAChangedNameAndWork() {
        open("edith", "Edit My Profile")
        // Fields are found by their current values: "Edith", "Plumber" and "9876543210" are the
        // name, work and mobile the test expects TestBackend.register to give.
        field("Edith").performTextReplacement("Edith Stone")
        field("Plumber").performTextReplacement("Electrician")
        see("Save Changes").performScrollTo().performClick()
        see("Profile updated successfully")
        // Leaving and reopening fills the screen anew, so the checks below read saved values, not
        // the text still typed in the old screen.
        back()
        compose.onNodeWithText("Edit My Profile").performClick()
        field("Edith Stone").assertExists()
        field("Electrician").assertExists()
        field("9876543210").assertExists()
    }

    @Test
    fun aProfileThatDidNotLoadCannotBeSavedOverTheStoredOne() {
        TestBackend.register("ivan")
        val session = TestBackend.signIn("ivan")
        // The cached session keeps the real user and table source but gets a token no sign-in
        // issued, so the profile cannot load.
        UserCacheManager.getInstance(app).saveLoginData(session.user, "expired-token", session.tableSource)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Edit My Profile").performScrollTo().performClick()
        see("Save Changes").assertIsNotEnabled()
        back()
        compose.onNodeWithText("Profile Account").performClick()
        // Waiting for the country code field shows the form has drawn, so the next check cannot
        // pass merely because nothing rendered yet.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Country code", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SAVE GENERAL INFO").assertDoesNotExist()
        back()
        compose.onNodeWithText("Profile Edit").performClick()
        see("Save Changes").assertIsNotEnabled()
    }

    @Test
    @Config(qualifiers = "de-rDE") // a decimal comma: the coordinates still go out with a point
    fun profileAccountSavesAndUpdatesTheLocationOnlyWithPermission() {
        open("lena", "Profile Account")
        field("Lena").performTextReplacement("Lena Grey")
        see("SAVE GENERAL INFO").performScrollTo().performClick()
        message("Profile updated successfully!")
        compose.onNodeWithText("SAVING...").assertDoesNotExist()

        see("UPDATE LOCATION").performScrollTo().performClick()
        // Robolectric holds no permissions until granted, so this tap must only show the message
        // and open no Update Location dialog.
        message("Location permission is needed to update your location")
        compose.onNodeWithText("Update Location").assertDoesNotExist()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5074; longitude = -0.1278; time = System.currentTimeMillis() })
        compose.onNodeWithText("UPDATE LOCATION").performClick()
        compose.onNodeWithText("Update").performClick()
        see("Location updated!")
        back()
        compose.onNodeWithText("Profile Account").performClick()
        field("Lena Grey").assertExists()
        // Under the German locale a locale-formatted double would read 51,5074; the field must
        // show 51.5074.
        field("51.5074").assertExists()
        field("-0.1278").assertExists()
    }

    @Test
    fun profileAccountShowsTheSavedPhotoWhenReopened() {
        val loaded = mutableListOf<Any>()
        // Coil's app-wide loader is replaced by one whose listener records request.data for each
        // successful load, so the final check sees what was actually fetched.
        Coil.setImageLoader(ImageLoader.Builder(app).eventListener(object : EventListener {
            override fun onSuccess(request: ImageRequest, result: SuccessResult) { loaded += request.data }
        }).build())
        open("olga", "Profile Account")
        val png = File(app.cacheDir, "me.png").apply { writeBytes(File("src/main/res/drawable-nodpi/ic_pin.png").readBytes()) }
        // The first clickable node other than Back is taken as the avatar, so this depends on the
        // layout order.
        compose.onAllNodes(hasClickAction() and !hasContentDescription("Back"))[0].performClick() // the avatar
        // -1 is Activity.RESULT_OK: the picker intent the click started gets the file's Uri back
        // as if a user had chosen it.
        scenario.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(png))) } }
        see("SAVE GENERAL INFO").performScrollTo().performClick()
        message("Profile updated successfully!")
        back()
        // Cleared so that only loads made after reopening the screen count.
        loaded.clear()
        compose.onNodeWithText("Profile Account").performClick()
        val photo = "${TestBackend.start()}/uploads/photo_"
        // The main looper is idled on each poll so Coil's callbacks can run. runCatching swallows
        // the timeout, so the assertion below reports the loaded list instead.
        runCatching { compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); loaded.any { "$it".startsWith(photo) } } }
        assertTrue("loaded: $loaded", loaded.any { "$it".startsWith(photo) })
    }

    @Test
    fun profileEditUploadsThePhotoAndTheVideo() {
        val session = open("pavel", "Profile Edit")
        // The bytes are arbitrary, not real media: the test only compares them with what the
        // server hands back.
        val files = listOf("photo.jpg" to byteArrayOf(1, 2, 3), "clip.mp4" to byteArrayOf(4, 5, 6, 7)).map { (name, bytes) ->
            File(app.cacheDir, name).apply { writeBytes(bytes) }
        }
        see("Save Changes").performClick()
        message("Choose a photo and a video")
        for ((button, file) in listOf("Choose Photo", "Choose Video").zip(files)) {
            compose.onNodeWithText(button).performClick()
            scenario.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(file))) } }
        }
        field("Plumber").performTextReplacement("Carpenter")
        compose.onNodeWithText("Save Changes").performClick()
        see("Profile updated successfully!")

        val user = runBlocking { api.getMyProfile(session.user.id, "user", session.token).body()!!.user!! }
        assertEquals("Carpenter", user.work)
        // photo and video must be full addresses, since they go into OkHttp requests unchanged.
        // Each must serve exactly the bytes uploaded.
        for ((path, file) in listOf(user.photo!!, user.video!!).zip(files)) {
            val served = OkHttpClient().newCall(Request.Builder().url(path).build()).execute().use { it.body!!.bytes() }
            assertArrayEquals(file.readBytes(), served)
        }
    }

    @Test
    fun changePasswordRefusesAnEmptyOneThenTheNewOneSignsIn() {
        open("carla", "Change Password")
        see("Update Password").performClick()
        see("Password cannot be empty")
        // After the error the screen is expected to hold exactly one text field, as onNode fails
        // on several.
        compose.onNode(hasSetTextAction()).performTextReplacement("n3w-pass")
        compose.onNodeWithText("Update Password").performClick()
        see("Password updated")
        runBlocking {
            // The old password must no longer start a sign-in, so no temp_token comes back, while
            // the new one answers success 1.
            assertNull(api.loginUser(LoginRequest("carla", TestBackend.PASSWORD)).body()!!.temp_token)
            assertEquals(1, api.loginUser(LoginRequest("carla", "n3w-pass")).body()!!.success)
        }
    }
}
