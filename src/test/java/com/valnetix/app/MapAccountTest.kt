package com.valnetix.app

import android.Manifest
import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.UserCacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in at a set position (Sydney) with accounts registered around it; through MainActivity and the stub server. */
@RunWith(RobolectricTestRunner::class)
class MapAccountTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val here = -33.87 to 151.21
    private val tag = System.nanoTime() % 100000
    private fun near(dLat: Double) = arrayOf("latitude" to "${here.first + dLat}", "longitude" to "${here.second}")

    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    private fun launchSignedIn(name: String) {
        TestBackend.register("me$tag", "name" to name)
        TestBackend.signIn("me$tag")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = here.first; longitude = here.second; time = 1 })
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun colour(res: Int) = (ContextCompat.getDrawable(app, res) as BitmapDrawable).bitmap.getPixel(24, 24)

    private fun mapView(): MapView {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /** Latitude offset from here (in thousandths) → the pin's colour. */
    private fun pins() = mapView().overlays.filterIsInstance<Marker>().associate {
        Math.round((it.position.latitude - here.first) * 1000).toInt() to (it.icon as BitmapDrawable).bitmap.getPixel(24, 24)
    }

    private fun awaitPins(expected: Map<Int, Int>) {
        runCatching { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); pins() == expected } }
        assertEquals(expected, pins())
    }

    @Test
    fun mapPinsAccountsWithinTheRadiusByGenderFiltersByWorkAndOpensAChat() {
        TestBackend.register("harp$tag", "gender" to "Male", "work" to "Harpist $tag", *near(0.003))
        TestBackend.register("mira$tag", "gender" to "Female", "work" to "Harp Maker $tag", *near(-0.004))
        TestBackend.register("kai$tag", "gender" to "Other", "work" to "Baker $tag", *near(0.006))
        TestBackend.register("far$tag", "gender" to "Female", "work" to "Harpist $tag", *near(0.05))
        launchSignedIn("Asha Rao")
        awaitPins(mapOf(0 to colour(R.drawable.ic_pin), 3 to colour(R.drawable.ic_pin_male),
            -4 to colour(R.drawable.ic_pin_female), 6 to colour(R.drawable.ic_pin_other)))

        rule.onNodeWithText("Filter by work").performTextInput("harp")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Harpist", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Harp Maker", substring = true).assertExists()
        rule.onNodeWithText("Harpist", substring = true).performClick()
        awaitPins(mapOf(0 to colour(R.drawable.ic_pin), 3 to colour(R.drawable.ic_pin_male)))

        val harpist = mapView().overlays.filterIsInstance<Marker>().first { it.infoWindow != null }
        harpist.showInfoWindow()
        fun button(v: View): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        button(harpist.infoWindow.view)!!.performClick()
        rule.onNodeWithText("Harp", substring = true).assertExists()
    }

    @Test
    fun accountShowsTheSignedInUserAndLogoutReturnsToSignInWithTheSessionGone() {
        launchSignedIn("Asha Rao")
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Asha Rao").assertExists()
        rule.onNodeWithText("Free plan").assertExists()
        rule.onNodeWithText("Logout").performScrollTo().performClick()
        rule.onNodeWithText("Create an account").assertExists()
        assertFalse(UserCacheManager.getInstance(app).isLoggedIn())
    }

    @Test
    fun aboutPrivacyTermsAndContactEachOpenFromTheAccountScreenWithTheirHeadingAndBackReturns() {
        launchSignedIn("Lee Wong")
        rule.onNodeWithContentDescription("Account").performClick()
        listOf("About Us" to "Your Local Business Discovery Platform", "Privacy Policy" to "your privacy and security",
            "Terms & Conditions" to "Effective Date", "Contact Us" to "support@meetlocal.example").forEach { (item, text) ->
            rule.onNodeWithText(item).performScrollTo().performClick()
            rule.onNodeWithText(item).assertExists()
            rule.onNodeWithText(text, substring = true).assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Lee Wong").assertExists()
        }
    }
}
