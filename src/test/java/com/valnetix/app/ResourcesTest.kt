/*
 * Inflates the incoming-call layout under the app theme and checks that each id the call screen
 * uses resolves to a view of the expected widget type.
 */
package com.valnetix.app

import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun callScreenLayoutInflatesByItsFixedIdsWithTheViewsTheActivityLooksUp() {
        // The layout's generated id is pinned to a fixed value, so a change in resource numbering
        // fails here.
        assertEquals(2131427356, R.layout.activity_incoming_call)
        // The theme wrapper gives AppCompat and CardView the attributes they need while inflating.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_Chatfrdcom)
        val root = LayoutInflater.from(context).inflate(R.layout.activity_incoming_call, null)
        assertTrue(root.findViewById<android.view.View>(R.id.local_view) is SurfaceViewRenderer)
        assertTrue(root.findViewById<android.view.View>(R.id.remote_view) is SurfaceViewRenderer)
        assertTrue(root.findViewById<android.view.View>(R.id.video_container) is CardView)
        assertTrue(root.findViewById<android.view.View>(R.id.callerInfoContainer) is LinearLayout)
        listOf(R.id.callerName, R.id.callStatus).forEach { assertTrue(root.findViewById<android.view.View>(it) is TextView) }
        listOf(R.id.btnAccept, R.id.btnDecline).forEach { assertTrue(root.findViewById<android.view.View>(it) is ImageButton) }
    }
}
