/*
 * Checks two map rules against the shared stub server and a Robolectric activity. The first test
 * covers MapViewModel: it rejects bad locations, drops accounts whose name contains "Test", and
 * matches the work filter ignoring spaces and case. The second test hands MarkerManager a mix of
 * good and broken users, then reads the pins back off the MapView. Each pin's icon is identified
 * by the colour of one pixel.
 */
package com.valnetix.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.valnetix.app.network.User
import com.valnetix.app.ui.theme.MarkerManager
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.osmdroid.util.GeoPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @Test
    fun mapViewModelSkipsInvalidLocationsAndTestNamesAndFiltersWorkIgnoringSpacesAndCase() {
        // The tag keeps usernames unique within the JVM, because every test shares one stub server
        // and registering a taken username fails. It ranges from 0 to 99999.
        val tag = System.nanoTime() % 100000
        // All four accounts share one location, so all of them can show up near the position set
        // below.
        val at = arrayOf("latitude" to "64.14", "longitude" to "-21.94")
        TestBackend.register("ada$tag", "work" to "Web Developer", *at)
        TestBackend.register("bo$tag", "work" to "webdeveloper", *at)
        // Cy has an empty work but is still expected on the map; only the work filter drops Cy.
        TestBackend.register("cy$tag", "work" to "", *at)
        // Dee's display name is overridden to one containing "Test", so Dee is expected to be left
        // out.
        TestBackend.register("dee$tag", "name" to "Test Cafe", "work" to "Web Developer", *at)
        val vm = MapViewModel().apply { initialize(ApplicationProvider.getApplicationContext()) }
        fun names() = vm.filteredUsers.value.map { it.name }.toSet()

        // A latitude of 91 is out of range and NaN is not a number, so both are rejected and no
        // location is stored.
        vm.setLastKnownLocation(GeoPoint(91.0, -21.94))
        vm.setLastKnownLocation(GeoPoint(Double.NaN, -21.94))
        assertNull(vm.mapState.value.lastKnownLocation)
        vm.setLastKnownLocation(GeoPoint(64.14, -21.94))
        // Polls up to 250 times, 20 ms apart, for about five seconds in all. It idles the main
        // looper each time so the users fetched in the background get posted.
        repeat(250) { if (names().isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(setOf("Ada$tag", "Bo$tag", "Cy$tag"), names())
        // "WEB developer" matches both "Web Developer" and "webdeveloper" once spaces and case are
        // ignored.
        vm.setSelectedWork("WEB developer")
        assertEquals(setOf("Ada$tag", "Bo$tag"), names())
        vm.setSelectedWork(null)
        assertEquals(3, names().size)
    }

    @Test
    fun markerManagerPinsOnlyUsableUsersEachWithItsGendersPin() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Configuration.getInstance().userAgentValue = activity.packageName
        val map = MapView(activity).also { activity.setContentView(it) }
        // The default latitude is "12.9" followed by the id, so id 1 gives 12.91 and id -4 gives
        // the unparseable "12.9-4".
        fun user(id: Int, name: String, gender: String?, lat: String = "12.9$id") = User(id, name, latitude = lat, longitude = "77.6", gender = gender)
        MarkerManager(activity, map).updateMarkers(listOf(
            user(1, "Ravi", "male"), user(2, "Mira", " Female "), user(3, "Kai", "other"), user(-4, "Negative", "male"),
            user(5, "My TEST shop", "male"), user(6, "NoLat", "male", "north"), user(7, "NoGender", null),
            user(8, "Blank", ""), user(9, "Pole", "male", "95.0")
        ), {}, {})
        // Gives marker creation about one second of sleeping and looper idling to finish.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

        // Reads the pixel at (24, 24) of a pin drawable, so a marker's icon can be matched to its
        // gender by colour.
        fun colour(res: Int) = (ContextCompat.getDrawable(activity, res) as BitmapDrawable).bitmap.getPixel(24, 24)
        val pins = map.overlays.filterIsInstance<Marker>().associate { it.position.latitude to (it.icon as BitmapDrawable).bitmap.getPixel(24, 24) }
        // Only Ravi, Mira and Kai get pins, keyed by latitude. Mira's " Female " matches once it
        // is trimmed. A negative id, a name containing "TEST", a non-numeric or out-of-range
        // latitude, and a null or blank gender each keep a user off the map.
        assertEquals(mapOf(12.91 to colour(R.drawable.ic_pin_male), 12.92 to colour(R.drawable.ic_pin_female),
            12.93 to colour(R.drawable.ic_pin_other)), pins)
    }
}
