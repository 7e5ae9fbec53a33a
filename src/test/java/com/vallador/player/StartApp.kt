/*
 * Seeds the licence server URL into the licence preferences, then builds MainActivity and, for a
 * fixed number of rounds, idles the main looper and swaps the current screen for any activity it
 * started. Only the last started screen is kept, so what gets saved is wherever the app has
 * settled when the rounds run out. The PNG comes from drawing the decor view into a bitmap, and
 * the text file comes from a depth-first walk over the views that are shown.
 */
package com.vallador.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.license.LicenseStub
import stubs.xtream.XtreamStub

/**
 * The start command (see README): runs the app in its host, MainActivity under Robolectric through the real
 * manifest and XStreamApp, with the stub servers on this machine, follows the screens it opens and saves what
 * the last one shows as target/screen.png and target/screen.txt. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test fun start() {
        val xtream = XtreamStub.start()
        val licence = LicenseStub.start()
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously and runs before any activity is built, so
        // LicenseRepository reads the local licence server on the very first launch.
        app.getSharedPreferences(LicenseRepository.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(LicenseRepository.KEY_SERVER_URL, licence.baseUrl()).commit()
        println("Xtream stub: ${xtream.baseUrl()} (${xtream.username()}/${xtream.password()}); licence stub: ${licence.baseUrl()}")
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each round idles the main looper, follows at most one newly started activity, then
        // sleeps 100 ms, which gives background work about 6 seconds (60 × 100 ms) to post its
        // results.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(screen).nextStartedActivity
            // The recorded intent is passed to buildActivity so the new screen receives its
            // extras; the class is looked up by name from the intent's component.
            if (next != null) screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            Thread.sleep(100)
        }
        val root = screen.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw()
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        // A view that is not shown ends the walk for its whole subtree, and blank texts are
        // skipped, so the texts come out in child order.
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        // The first line is the activity's simple class name, followed by one shown text per line.
        File("target/screen.txt").writeText("${screen.javaClass.simpleName}\n" + texts.joinToString("\n") + "\n")
        println(File("target/screen.txt").readText())
        licence.stop()
        xtream.stop()
    }
}
