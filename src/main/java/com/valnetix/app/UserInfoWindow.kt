/*
 * Shows a user's profile card as an osmdroid popup above a map marker and keeps it inside the
 * visible map. The constructor builds the view tree through createLayout and caches the user.
 * onOpen measures the card at a fixed width, places it with adjustPopupPosition, starts a
 * ten-second auto-close timer and installs touch and map listeners. Those listeners reposition the
 * card on scroll and zoom, and they close it on a tap outside it. onClose removes the listeners
 * and the timer again, and taps inside the card go out through the video and chat callbacks.
 */
package com.valnetix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import com.valnetix.app.network.User
import com.valnetix.app.ui.theme.UserCacheManager

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class UserInfoWindow(
    private val user: User,
    mapView: MapView,
    private val context: Context,
    private val marker: Marker,
    private val onVideoPlayRequested: (String) -> Unit,
    private val onChatRequested: (Int) -> Unit
) : InfoWindow(createLayout(user, context, marker, onVideoPlayRequested, onChatRequested), mapView) {

    /**
     * Posts on the main looper, so the auto-close runs on the UI thread. The runnable checks
     * isOpen because the popup may already have been closed another way.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val autoCloseRunnable = Runnable {
        if (isOpen) close()
    }

    init {

        UserCacheManager.getInstance(context).putUser(user)

    }


    /**
     * Finds a top-left corner that centers the card above the marker with a pin gap, then clamps
     * it to a margin from each map edge. The result is applied as a translation from the unshifted
     * position, which is marker x minus half the width and marker y minus the height. Example at
     * density 2 with width 550, height 600 and the marker at (100, 300): desiredX is -175, clamped
     * to 40, so translationX is 215. desiredY is -330, clamped to 40, so translationY is 340.
     */
    private fun adjustPopupPosition() {
        val outerLayout = mView as? FrameLayout ?: return
        val projection = mapView.projection ?: return

        val markerPoint = Point()
        projection.toPixels(marker.position, markerPoint)

        val mapWidth = mapView.width
        val mapHeight = mapView.height
        val density = context.resources.displayMetrics.density
        val margin = (20 * density).toInt()
        val pinTipGap = (15 * density).toInt()

        val desiredX = markerPoint.x - (finalWidth / 2)
        val desiredY = markerPoint.y - finalHeight - pinTipGap

        val constrainedX = when {
            desiredX < margin -> margin
            desiredX + finalWidth > mapWidth - margin -> mapWidth - finalWidth - margin
            else -> desiredX
        }

        val constrainedY = when {
            desiredY < margin -> margin
            desiredY + finalHeight > mapHeight - margin -> mapHeight - finalHeight - margin
            else -> desiredY
        }

        // With no clamping, the X translation is zero and the Y translation is minus pinTipGap,
        // lifting the card clear of the pin.
        outerLayout.translationX = (constrainedX - (markerPoint.x - (finalWidth / 2))).toFloat()
        outerLayout.translationY = (constrainedY - (markerPoint.y - finalHeight)).toFloat()
    }

    /**
     * These stay zero until onOpen sets them, and adjustPopupPosition depends on them; the map
     * listener calls it only while isOpen.
     */
    private var finalWidth = 0
    private var finalHeight = 0
    private var mapListener: MapListener? = null

    override fun onOpen(item: Any?) {
        val outerLayout = mView as? FrameLayout ?: return

        val density = context.resources.displayMetrics.density
        // Must match the 275 dp card width in createLayout, so measuring and clamping agree with
        // what is drawn.
        finalWidth = (275 * density).toInt()

        // Height is measured unconstrained at the exact width, so it grows with optional rows such
        // as the work chip.
        outerLayout.measure(
            View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        finalHeight = outerLayout.measuredHeight
        outerLayout.layoutParams = FrameLayout.LayoutParams(finalWidth, finalHeight)

        adjustPopupPosition()
        startAutoCloseTimer()

        // Replaces any touch listener the map had. Every touch stops the auto-close timer, which
        // is not restarted, and an ACTION_DOWN outside the card's on-screen rect closes the popup.
        // Returning false leaves the event to the map, so panning still works.
        mapView.setOnTouchListener { view, event ->
            cancelAutoCloseTimer()
            if (event.action == MotionEvent.ACTION_DOWN) {
                val outBounds = Rect()
                outerLayout.getGlobalVisibleRect(outBounds)
                if (!outBounds.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    close()
                    view.performClick()
                }
            }
            false
        }

        // Added on every open and removed in onClose, so the map holds at most one per popup.
        mapListener = object : MapListener {
            // Scrolling and zooming move the marker's pixel position, so each one re-runs the
            // placement.
            override fun onScroll(event: ScrollEvent?): Boolean {
                if (isOpen) adjustPopupPosition()
                return false
            }
            override fun onZoom(event: ZoomEvent?): Boolean {
                if (isOpen) adjustPopupPosition()
                return false
            }
        }.also { mapView.addMapListener(it) }
    }

    private fun startAutoCloseTimer() {
        // Removing first keeps a single pending close, so each call restarts the full 10-second
        // delay.
        handler.removeCallbacks(autoCloseRunnable)
        handler.postDelayed(autoCloseRunnable, 10000)
    }

    private fun cancelAutoCloseTimer() {
        handler.removeCallbacks(autoCloseRunnable)
    }

    override fun onClose() {
        cancelAutoCloseTimer()
        // Clears the listeners installed in onOpen.
        mapView.setOnTouchListener(null)
        mapView.removeMapListener(mapListener)
    }
}

/**
 * Builds the view tree once: an outer frame holding the card and, above it, a round close button
 * pinned to the top-end corner. Clipping is off so children drawn past the frame's bounds stay
 * visible.
 */
private fun createLayout(
    user: User,

                        context: Context,
    marker: Marker,
    onVideoPlayRequested: (String) -> Unit,
    onChatRequested: (Int) -> Unit
): FrameLayout {
    val outerLayout = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        clipChildren = false
        clipToPadding = false
    }

    val density = context.resources.displayMetrics.density
    val dp = { value: Int -> (value * density).toInt() }

    // Lowercasing and trimming let " Female " still pick the female accent, while a null or
    // unrecognised gender gets the fallback color. The same accent tints the border, avatar ring,
    // work chip and chat button.
    val genderKey = user.gender?.lowercase()?.trim() ?: "unknown"
    val accentColor = when (genderKey) {
        "male" -> 0xFFD6009D.toInt()
        "female" -> 0xFFD6C800.toInt()
        "other" -> 0xFF00BD06.toInt()
        else -> 0xFF333333.toInt()
    }

    val mainContainer = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(22))
        layoutParams = FrameLayout.LayoutParams(dp(275), FrameLayout.LayoutParams.WRAP_CONTENT)
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 75f
            setStroke(10, accentColor)
        }
        elevation = 35f
    }

    val closeButton = TextView(context).apply {
        text = "✕"
        textSize = 12f
        setTypeface(null, Typeface.BOLD)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(dp(32), dp(32)).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, dp(14), dp(14), 0)
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.BLACK)
        }
        elevation = 45f
        // Closing through the marker ends in this window's onClose, which clears the timer and
        // listeners.
        setOnClickListener { marker.closeInfoWindow() }
    }

    val photoWrapper = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(160), dp(160)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(0, dp(5), 0, dp(15))
        }
    }

    val avatarRing = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(10, accentColor)
        }
    }

    val userPhoto = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(dp(135), dp(135)).apply {
            gravity = Gravity.CENTER
        }
        scaleType = ImageView.ScaleType.CENTER_CROP
        // The outline clips the center-cropped photo to an oval sized to the view, so it shows as
        // a circle inside the ring.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(8, Color.WHITE)
            setColor(0xFFEEEEEE.toInt())
        }


        // Coil loads a non-null URL asynchronously into this view, showing the placeholder while
        // loading and on failure. A null photo sets the placeholder directly.
        user.photo?.let { photoUrl ->
            val request = ImageRequest.Builder(context)
                .data(photoUrl.trim())
                .target(this)
                .placeholder(R.drawable.ic_placeholder_user)
                .error(R.drawable.ic_placeholder_user)
                .build()
            Coil.imageLoader(context).enqueue(request)
        } ?: run {
            setImageResource(R.drawable.ic_placeholder_user)
        }

        // Tapping the photo does nothing when the user has no video.
        setOnClickListener { user.video?.let { onVideoPlayRequested(it) } }
    }

    photoWrapper.addView(avatarRing)
    photoWrapper.addView(userPhoto)
    mainContainer.addView(photoWrapper)

    val infoColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    infoColumn.addView(TextView(context).apply {
        text = user.name?.uppercase() ?: "PROFILE"
        textSize = 21f
        letterSpacing = 0.04f
        setTypeface(null, Typeface.BOLD)
        setTextColor(0xFF1A1A1A.toInt())
    })

    infoColumn.addView(TextView(context).apply {
        // Example: age 30 and gender "female" give "30 yrs  •  Female". Only the first letter of
        // the stored gender is changed.
        val ageText = user.age?.let { "$it yrs" } ?: "Age N/A"
        val genderText = user.gender?.replaceFirstChar { it.uppercase() } ?: "N/A"
        text = "$ageText  •  $genderText"
        textSize = 14f
        setTextColor(0xFF757575.toInt())
        setPadding(0, 2, 0, 12)
    })

    // The work chip is added only when work is non-null, which raises the height measured in
    // onOpen.
    user.work?.let { work ->
        infoColumn.addView(TextView(context).apply {
            text = "💼 $work"
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            setTextColor(accentColor)
            setPadding(dp(14), dp(5), dp(14), dp(5))
            background = GradientDrawable().apply {
                cornerRadius = 30f
                setColor(0x15000000)
            }
        })
    }

    val chatBtn = Button(context).apply {
        text = "START CHAT  →"
        setTextColor(Color.WHITE)
        textSize = 14f
        setTypeface(null, Typeface.BOLD)
        elevation = 8f
        background = GradientDrawable().apply {
            setColor(accentColor)
            cornerRadius = 50f
        }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(52)
        ).also { lp ->
            lp.setMargins(0, dp(22), 0, 0)
        }
        setOnClickListener {
            onChatRequested(user.id)
        }
    }
    infoColumn.addView(chatBtn)


    // The close button is added after the card, so it draws above it.
    mainContainer.addView(infoColumn)
    outerLayout.addView(mainContainer)
    outerLayout.addView(closeButton)

    return outerLayout
}
