/*
 * Walks the app screen by screen outside the normal test suite. It builds MainActivity, then
 * handles each tap name in order: it resolves the name to a view id, clicks that view and runs 3
 * seconds of main-looper time. If the click started an activity, that activity becomes the current
 * screen before the screen is printed and drawn. A screen is numbered 0 at the start and then one
 * per tap, and its PNG is named after the tap.
 */
package com.obraro.legendsofraavana

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start, not a test (surefire runs it only when named: -Dtest=StartApp).
 * Launches MainActivity in Robolectric, prints the visible text of each screen it reaches, saves a
 * PNG of each under target/screens where Robolectric's native graphics load, and follows the taps
 * given by view id names in -Dtaps=id1,id2,...
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartApp {

    @Test
    fun start() {
        // A var because a click can start another activity, which then replaces it.
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        show(activity, 0, "start")
        // No property gives no taps, and empty entries are dropped, so "a, ,b" gives ["a", "b"].
        val taps = System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        taps.forEachIndexed { index, name ->
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val view = activity.window.decorView.findViewById<View>(id)
            if (view == null) {
                println("No view with id '$name' on this screen")
                // Returns from the whole run, so later taps are skipped.
                return
            }
            view.performClick()
            idle()
            // Reading nextStartedActivity consumes the intent, so the same start is not followed
            // twice.
            shadowOf(activity).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // Built with the started intent so its extras reach the new activity.
                activity = Robolectric.buildActivity(type, intent).setup().get()
                idle()
            }
            show(activity, index + 1, name)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun show(activity: Activity, step: Int, name: String) {
        println("=== Screen $step after '$name': ${activity.javaClass.simpleName}")
        printText(activity.window.decorView)
        val root = activity.window.decorView
        try {
            // A view with no size makes createBitmap throw. Catching Throwable keeps a failed
            // screenshot from ending the run.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The step is padded to two digits: step 3 after "button_play" gives
            // "target/screens/03-button_play.png".
            val file = File("target/screens/%02d-%s.png".format(step, name))
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screenshot: ${file.path})")
        } catch (e: Throwable) {
            println("(no screenshot here: ${e.javaClass.simpleName})")
        }
    }

    private fun printText(view: View) {
        // isShown also checks the view's ancestors, so hidden views and everything under them are
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
