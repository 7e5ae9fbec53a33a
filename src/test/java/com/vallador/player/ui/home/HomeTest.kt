/*
 * Drives the home screen after a login on the XtreamStub: the playlist manager, phone setup over a
 * local HTTP server, dashboard counts, section tiles and search. Manager actions are picked by
 * list index: the saved playlists come first, then fixed items starting with Add playlist at rows
 * + 0, Set up from phone at rows + 1, Import backup at rows + 2, Export at rows + 3 and Sign out
 * at rows + 4. After each job the manager shows a new dialog, so every step waits for a dialog
 * other than the one before it. The store is cleared before each test and the stub stopped after.
 */
package com.vallador.player.ui.home

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.vallador.player.R
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.catchup.CatchupFragment
import com.vallador.player.ui.epg.EpgFragment
import com.vallador.player.ui.favourites.FavouritesFragment
import com.vallador.player.ui.history.HistoryFragment
import com.vallador.player.ui.live.LiveFragment
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.idleUntil
import com.vallador.player.ui.login.AppDriver.prefs
import com.vallador.player.ui.series.SeriesFragment
import com.vallador.player.ui.settings.SettingsFragment
import com.vallador.player.ui.search.SearchResultsFragment
import com.vallador.player.ui.vod.VodFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.xtream.XtreamStub
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Each test instance starts its own stub server.
     */
    private val stub = XtreamStub.start()

    @Before fun clean() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /**
     * Returns only after the series count is filled in and no loading state remains, so later
     * steps see a fully loaded dashboard.
     */
    private fun loggedIn(): Pair<MainActivity, HomeFragment> {
        val activity = AppDriver.startBehindGate()
        AppDriver.login(activity, stub.baseUrl(), "stubuser", "stubpass")
        val home = AppDriver.awaitHome(activity)
        idleUntil("initial load") {
            activity.findViewById<TextView>(R.id.tvSeries).text.isNotEmpty() && activity.homeViewModel.loadingState.value == null
        }
        return activity to home
    }

    /**
     * Reads the first emission of the saved-connections flow, which is the current list.
     */
    private fun saved() = runBlocking { prefs.savedConnections.first() }

    private fun latest(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Waits for the dialog shown after [before] (the pieces reopen the manager after each job). */
    private fun next(before: AlertDialog?): AlertDialog {
        // The identity check (!==) counts a reopened manager as new even if it lists the same
        // items, and it must also be showing.
        idleUntil("next dialog") { latest().let { it !== before && it?.isShowing == true } }
        return latest()!!
    }

    private fun openManager(activity: MainActivity): AlertDialog {
        val before = latest()
        activity.findViewById<View>(R.id.tilePlaylists).performClick()
        return next(before)
    }

    /**
     * Clicks the list item and waits for the dialog that follows, so picks can be chained.
     */
    private fun AlertDialog.pick(index: Int): AlertDialog = also { shadowOf(it).clickOnItem(index) }.let(::next)

    /** Imports [json] through the manager [dialog] listing [rows] playlists; returns the manager shown after. */
    private fun importBackup(dialog: AlertDialog, rows: Int, json: String): AlertDialog {
        // With rows playlists listed, rows + 2 is the Import backup entry.
        val import = dialog.pick(rows + 2) // Import backup
        (shadowOf(import).view as EditText).setText(json)
        import.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return next(import)
    }

    @Test fun `J6 playlist manager adds, sets default, moves, exports and imports a backup and signs out`() {
        // A playlist is saved before login; after login the logged-in user is listed first and it
        // second.
        runBlocking { prefs.saveConnection(SavedConnection("http://127.0.0.1:9", "other", "pw", providerType = "xtream")) }
        val (activity, _) = loggedIn()
        assertEquals(listOf("stubuser", "other"), saved().map { it.username })

        val add = openManager(activity).pick(2 + 0) // + Add playlist
        val fields = AppDriver.descendants(shadowOf(add).view).filterIsInstance<EditText>()
        // The dialog's fields are filled in order: name, server, username, password.
        listOf("Stub TV", stub.baseUrl(), "stubuser", "stubpass").forEachIndexed { i, text -> fields[i].setText(text) }
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Save & open
        next(add)
        idleUntil("reload") { activity.homeViewModel.loadingState.value == null }
        // Adding the logged-in user again only names the existing entry, so two connections
        // remain.
        assertEquals(listOf("Stub TV", null), saved().map { it.displayName })

        // pick(0) opens the first playlist's menu; item 5 sets it as default and item 7 moves it
        // down.
        var dialog = openManager(activity).pick(0).pick(5) // stubuser -> Set as default
        assertEquals(prefs.connectionId(saved()[0]), runBlocking { prefs.getDefaultConnectionId() })
        dialog = dialog.pick(0).pick(7) // stubuser -> Move down
        assertEquals(listOf("other", "stubuser"), saved().map { it.username })

        // Export opens no new dialog, so the item is clicked directly and the toast is awaited
        // instead.
        shadowOf(dialog).clickOnItem(2 + 3) // Export backup
        idleUntil("backup copied") { ShadowToast.getTextOfLatestToast() == "Playlist backup copied" }
        val backup = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

        // An import replaces the whole list; importing the earlier backup then restores both
        // playlists with their names and the moved order.
        dialog = importBackup(openManager(activity), 2,
            """{"schema":"xstream_playlist_backup","connections":[{"serverUrl":"http://127.0.0.1:8","username":"imp","password":"pw"}]}""")
        assertEquals(listOf("imp"), saved().map { it.username })
        dialog = importBackup(dialog, 1, backup)
        assertEquals(listOf("other" to null, "stubuser" to "Stub TV"), saved().map { it.username to it.displayName })

        // Signing out clears the login and leaves the dashboard visible.
        dialog.pick(2 + 4) // Sign out
        assertFalse(runBlocking { prefs.isLoggedIn.first() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dashboard).visibility)
    }

    @Test fun `J7 phone setup saves a posted playlist and refuses a wrong code`() {
        val (activity, _) = loggedIn()
        val phone = openManager(activity).pick(1 + 1) // Set up from phone
        val shown = (shadowOf(phone).view as TextView).text.toString()
        // The port and pairing code are read from the dialog text.
        val port = URL(Regex("http://\\S+").find(shown)!!.value).port
        val code = Regex("Pairing code: (\\d+)").find(shown)!!.groupValues[1]
        // Sends a GET, or a POST of the form when one is given, and returns the status code.
        fun request(path: String, form: String? = null): Int {
            val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            if (form != null) conn.apply { doOutput = true; requestMethod = "POST" }.outputStream.use { it.write(form.toByteArray()) }
            return conn.responseCode
        }
        assertEquals(200, request("/setup?code=$code"))
        val form = "type=xtream&name=Phone+TV&serverUrl=127.0.0.1%3A9&username=u&password=p"
        // A wrong code is refused with 403; the right one saves with 200 and reopens the manager
        // listing "Phone TV".
        assertEquals(403, request("/save", "code=000000&$form"))
        assertEquals(200, request("/save", "code=$code&$form"))
        val manager = next(phone)
        assertTrue(shadowOf(manager).items.any { it.toString().startsWith("Phone TV") })
        assertEquals("http://127.0.0.1:9", saved().first { it.displayName == "Phone TV" }.serverUrl.trimEnd('/'))
    }

    @Test fun `J8 dashboard counts match the stub and each section opens`() {
        val (activity, home) = loggedIn()
        // The latest dialog is the loading dialog: hidden once loading ends, with its last label
        // still "Loading Series…".
        val loading = ShadowDialog.getLatestDialog()
        assertFalse(loading.isShowing)
        assertEquals("Loading Series…", loading.findViewById<TextView>(R.id.PROGRESS_LABEL).text)
        assertEquals("3 Categories", activity.findViewById<TextView>(R.id.tvLive).text)
        assertEquals("3 Categories", activity.findViewById<TextView>(R.id.tvMovies).text)
        assertEquals("2 Categories", activity.findViewById<TextView>(R.id.tvSeries).text)
        // Each tile must open its fragment, and back must return to the dashboard and empty the
        // container.
        mapOf(
            R.id.tileLive to LiveFragment::class.java, R.id.tileSettings to SettingsFragment::class.java,
            R.id.tileMovies to VodFragment::class.java, R.id.tileSeries to SeriesFragment::class.java,
            R.id.tileEpg to EpgFragment::class.java, R.id.tileCatchup to CatchupFragment::class.java,
            R.id.tileFavourites to FavouritesFragment::class.java, R.id.tileHistory to HistoryFragment::class.java,
        ).forEach { (tile, screen) ->
            activity.findViewById<View>(tile).performClick()
            idleUntil(screen.simpleName) { screen.isInstance(home.childFragmentManager.findFragmentById(R.id.contentContainer)) }
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil("dashboard") { activity.findViewById<View>(R.id.dashboard).visibility == View.VISIBLE }
            assertTrue(home.childFragmentManager.findFragmentById(R.id.contentContainer) == null)
        }
        // The search IME action on the dashboard field opens the results fragment.
        activity.findViewById<EditText>(R.id.dashboardSearch).apply { setText("stub"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        idleUntil("search") { home.childFragmentManager.findFragmentById(R.id.contentContainer) is SearchResultsFragment }
    }
}
