/*
 * Starts MainActivity in a Robolectric window and writes what it draws to a PNG file. The init
 * block fixes the window size before the compose rule launches the activity. The test then waits
 * for the login screen, optionally taps Demo and waits for the catalog, and draws the activity's
 * decor view into a bitmap. main runs a ShopServer on port 8787 around a JUnitCore run and turns
 * the result into the exit code.
 */
package mx.com.calnetia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import mx.com.calnetia.stub.ShopServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric against the replacement
 * server and saves what shows as a PNG. -Dscreen=phone|wide picks the window, -Ddemo=true taps the
 * Demo button first, -Dout=FILE names the picture (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppScreenshot {
    /**
     * Qualifiers are set in the constructor, before the rule launches the activity, so the first
     * layout already uses the chosen size and orientation.
     */
    init {
        RuntimeEnvironment.setQualifiers(if (System.getProperty("screen") == "wide") "w1280dp-h800dp-land" else "w411dp-h891dp")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun screenshot() {
        // A node containing "Demo" shows that the login screen has finished composing; the wait
        // fails after 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Demo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        if (System.getProperty("demo") == "true") {
            compose.onNodeWithText("Demo", substring = true).performClick()
            // In demo mode the wait is for a product name from the catalog, which shows that the
            // demo data is on screen.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Coca-Cola 600 ml")).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("out") ?: "target/screenshot.png").absoluteFile
            out.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument of 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot saved to $out")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ShopServer(8787).start()
            val result = JUnitCore.runClasses(AppScreenshot::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
