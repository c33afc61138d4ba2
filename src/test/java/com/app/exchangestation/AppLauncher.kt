/*
 * Walks the app from its first screen with no user input. Each pass lets pending work finish,
 * records the current screen, then waits for that activity to start another one and builds the
 * next from the same intent. The walk ends when a screen starts nothing within the wait.
 */
package com.app.exchangestation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.exchangestation.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start (not a test; left out of the default run): plays the host's part. Starts the API server
 * stand-in, launches SplashActivity, runs the looper until it hands over, follows each activity started,
 * prints each screen's visible texts and saves a PNG of each under target/screens/.
 * Run with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val server = startServer()
        var activity: Activity = Robolectric.setupActivity(SplashActivity::class.java)
        while (true) {
            // Ten rounds of a short real sleep plus a looper idle let answers from Rx io threads
            // reach the main thread before the screen is recorded.
            repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
            show(activity)
            var waited = 0
            while (shadowOf(activity).peekNextStartedActivity() == null && waited++ < 100) {
                Thread.sleep(10)
                // Each round also moves the looper clock forward 100 ms, so the wait covers up to
                // 10 s of delayed posts; a 3 s delay runs by about the 30th round.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val next = shadowOf(activity).nextStartedActivity ?: break
            // Built from the started intent, so its extras reach the new activity.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
        }
        server.stop()
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name")
        texts(activity.window.decorView).forEach { println("   $it") }
        val view = activity.window.decorView
        // Needs the decor view laid out to a nonzero size, because createBitmap rejects a width or
        // height of 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Files are named by class, so a screen shown twice keeps only its last image.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (saved $file)")
    }

    private fun texts(view: View): List<String> = when {
        // isShown is false when this view or any ancestor is hidden, so whole hidden branches are
        // skipped.
        !view.isShown -> emptyList()
        // Buttons and edit fields are TextViews too, so their texts are listed as well.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
