/*
 * Starts the test backend, clears any cached session and launches MainActivity under Robolectric
 * with native graphics, so the first screen can be both read and drawn. The test checks that a
 * Login text exists and prints every text in the unmerged semantics tree. It then copies the
 * window into a bitmap and writes it as a PNG under target.
 */
package com.valnetix.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.UserCacheManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start command: the stub server, then MainActivity as a signed-out user first sees it (sign-in), its texts printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty rule, because ActivityScenario launches the activity rather than setContent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartOpensOnSignIn() {
        // Prints whatever TestBackend.start returns.
        println("Server: " + TestBackend.start())
        // Logging out first makes the app start signed out, whatever state an earlier test left in
        // the shared cache.
        UserCacheManager.getInstance(ApplicationProvider.getApplicationContext()).logout()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Login").assertExists()
            // The unmerged tree keeps each text in its own node, so texts inside buttons are
            // listed one by one.
            println("First screen texts: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
            val png = File("target/app-start.png")
            scenario.onActivity { activity ->
                // captureToImage() waits for a redraw that Robolectric never runs; PixelCopy is what it
                // would then call.
                val view = activity.window.decorView
                // The bitmap is the size of the decor view, so the PNG covers the whole window.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The callback writes the file once the copy completes, and it runs on a
                // main-looper handler.
                PixelCopy.request(activity.window, bitmap, { png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } },
                    Handler(Looper.getMainLooper()))
            }
            // Runs the queued PixelCopy callback, so the file exists before its path is printed.
            shadowOf(Looper.getMainLooper()).idle()
            println("Screenshot: ${png.absolutePath}")
        }
    }

    /**
     * Depth-first: a node's own texts come first, then each child's in turn, so the list follows
     * tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
