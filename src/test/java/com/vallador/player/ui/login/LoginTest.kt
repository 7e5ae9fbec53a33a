/*
 * Robolectric tests that drive the login screen against a local Xtream stub server. They cover an
 * Xtream login with a blank server and a wrong password before the right one, M3U links of both
 * shapes, the saved-connection cards, and the tap handling that setupLongPressTouch installs. Each
 * test starts from a store emptied by AppDriver.clearStore and opens the activity behind the gate.
 * It then acts on views by id and steps the main looper with idleUntil until the expected message,
 * home screen or stored value appears. The stub is started when the test instance is built and
 * stopped after each test.
 */
package com.vallador.player.ui.login

import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.vallador.player.R
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.ui.login.AppDriver.awaitHome
import com.vallador.player.ui.login.AppDriver.idleUntil
import com.vallador.player.ui.login.AppDriver.login
import com.vallador.player.ui.login.AppDriver.prefs
import com.vallador.player.utils.setupLongPressTouch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.xtream.XtreamStub
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own stub server, which stop
     * shuts down.
     */
    private val stub = XtreamStub.start()

    /**
     * A getter, so the link is built from the running stub's base URL. Its get.php path with
     * username, password and type=m3u_plus is the Xtream-shaped form that J4 expects to be routed
     * to the xtream provider.
     */
    private val playlistUrl get() = "${stub.baseUrl()}/get.php?username=stubuser&password=stubpass&type=m3u_plus"

    @Before fun clean() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /**
     * The login flow writes its errors and results into this shared text view, so the tests wait
     * on its text.
     */
    private fun message(activity: android.app.Activity) = activity.findViewById<TextView>(R.id.sharedTextView).text.toString()

    @Test fun `J3 xtream login shows the code's errors, then reaches home`() {
        val activity = AppDriver.startBehindGate()
        login(activity, "", "stubuser", "stubpass")
        // idleUntil waits for one exact text, so each step passes only once its own message has
        // replaced the previous one.
        idleUntil("blank server message") { message(activity) == "Please enter the server URL" }
        login(activity, stub.baseUrl(), "stubuser", "wrong")
        idleUntil("wrong password message") {
            message(activity) == "Login rejected by provider. Check username, password, portal token, or account status."
        }
        login(activity, stub.baseUrl(), "stubuser", "stubpass")
        awaitHome(activity)
        // getSession returns a pair: the second element is the logged-in username here, and J4
        // reads the first element as the server.
        assertEquals("stubuser", runBlocking { prefs.getSession().second })
    }

    @Test fun `J4 m3u playlist loads, an xtream-shaped link logs in through xtream`() {
        // The stub's playlist served under a plain path, so it is not Xtream-shaped.
        val body = URL(playlistUrl).readBytes()
        // Port 0 lets the system pick a free port, which is read back below from
        // plain.address.port.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The playlist bytes fetched from the stub are served with their exact length as the
            // content length.
            createContext("/lists/tv.m3u") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            start()
        }
        try {
            // The plain path must end up stored as provider "m3u", and the stub's get.php link as
            // "xtream".
            for ((url, provider) in listOf("http://127.0.0.1:${plain.address.port}/lists/tv.m3u" to "m3u", playlistUrl to "xtream")) {
                // Each link signed out.
                AppDriver.clearStore()
                val activity = AppDriver.startBehindGate()
                // The toggle switches the form to the playlist mode, whose link field is
                // searchEditText2.
                activity.findViewById<View>(R.id.m3uToggle).performClick()
                activity.findViewById<EditText>(R.id.searchEditText2).setText(url)
                activity.findViewById<View>(R.id.searchButton).performClick()
                awaitHome(activity)
                assertEquals(provider, runBlocking { prefs.getProviderType() })
            }
            // After the loop the session holds the last link's login, which is the stub. trimEnd
            // drops a trailing slash so the stored server compares equal to baseUrl.
            assertEquals(stub.baseUrl(), runBlocking { prefs.getSession().first }.trimEnd('/'))
        } finally {
            plain.stop(0)
        }
    }

    @Test fun `J5 saved connection fills the form, refreshes, is edited and deleted`() {
        runBlocking {
            // Two connections to the unreachable port 9 (users "a" and "b") and then the stub's,
            // giving three cards.
            for (user in listOf("a", "b")) prefs.saveConnection(SavedConnection("http://127.0.0.1:9", user, "pw", providerType = "xtream"))
            prefs.saveConnection(SavedConnection(stub.baseUrl(), "stubuser", "stubpass", providerType = "xtream"))
        }
        val activity = AppDriver.startBehindGate()
        val list = activity.findViewById<RecyclerView>(R.id.searchRecyclerView)
        idleUntil("saved list") { list.childCount == 3 } // every card laid out in the scrolling form, so each can be reached
        // A function rather than a value, so each call fetches the current first child after the
        // list rebinds. Position 0 is the stub's connection, the last one saved, as the "stubpass"
        // fill below shows.
        fun card() = list.getChildAt(0)
        card().performClick()
        assertEquals("stubpass", activity.findViewById<EditText>(R.id.searchEditText3).text.toString())
        // ACTION_BUTTON_1 refreshes the card's playlist; the expected counts are what the stub
        // serves.
        card().findViewById<Button>(R.id.ACTION_BUTTON_1).performClick()
        idleUntil("refresh") { message(activity) == "Playlist refreshed: 4 live, 3 movies, 2 series" }

        card().findViewById<Button>(R.id.ACTION_BUTTON_3).performClick()
        // ACTION_BUTTON_3 opens an edit dialog; its first EditText takes the new name, which then
        // shows in the card's footer.
        val edit = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        (AppDriver.descendants(edit.window!!.decorView).first { it is EditText } as EditText).setText("Stub TV")
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idleUntil("edited card") { card().findViewById<TextView>(R.id.FOOTER_TEXT).text == "Stub TV" }

        // MENU_BUTTON asks for confirmation; confirming deletes the stub's card, leaving "b" and
        // "a" with the newest first.
        card().findViewById<View>(R.id.MENU_BUTTON).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { list.adapter?.itemCount == 2 }
        assertEquals(listOf("b", "a"), runBlocking { prefs.savedConnections.first() }.map { it.username })
    }

    @Test fun `a touched button clicks on a tap only, and is not left pressed`() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var clicks = 0
        // setupLongPressTouch is installed after the click listener, and the test checks how it
        // lets that listener fire.
        val button = Button(activity).apply { setOnClickListener { clicks++ }; setupLongPressTouch() }
        activity.setContentView(button)
        fun press(at: Long, heldMs: Long) {
            // Each press is an ACTION_DOWN at time `at` and an ACTION_UP heldMs later, both at (5,
            // 5) inside the button.
            for ((action, time) in listOf(MotionEvent.ACTION_DOWN to at, MotionEvent.ACTION_UP to at + heldMs)) {
                button.dispatchTouchEvent(MotionEvent.obtain(at, time, action, 5f, 5f, 0))
            }
            // Runs the posted callbacks, so a delayed click or unpress has already happened before
            // the asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A 100 ms press is a tap: one click, and the button is not left in the pressed state.
        press(1_000, 100)
        assertEquals(1 to false, clicks to button.isPressed)
        // A press held for the full long-press timeout adds no click, so the count stays at 1.
        press(5_000, ViewConfiguration.getLongPressTimeout().toLong())
        assertEquals(1, clicks)
    }
}
