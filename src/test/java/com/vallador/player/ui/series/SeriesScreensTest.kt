/*
 * Robolectric tests of the Series screens on an Xtream stub. They cover a category's grid and a
 * search, season chips and episode lists with the next-episode queue and saved progress, a PIN
 * prompt for a locked category reached from Continue Watching, and a tap while the grid's new
 * order is held back. Every test starts from openSeries, which marks the stub's two series as
 * having no poster, starts the app with the saved session, opens the Series tile, and waits for
 * five category rows. screen() reads the fragment currently in the home screen's content
 * container, so it follows each navigation.
 */
package com.vallador.player.ui.series

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.db.PosterCacheEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.rows
import com.vallador.player.ui.login.AppDriver.text
import com.vallador.player.ui.login.AppDriver.withText
import com.vallador.player.ui.login.idleUntil
import com.vallador.player.ui.player.SharedPlayerHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class SeriesScreensTest {
    private val stub = XtreamStub.start()
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before fun clean() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /** Behind the gate with the stub's saved session, Series opened from the home screen's tile. */
    private fun openSeries(): View {
        // Both posters are stored as "none" before the app starts, so the series are already known
        // as missing when the grid loads.
        runBlocking {
            // The stub has no poster art: marked as known missing, so no poster search goes out.
            listOf("series:301", "series:302").forEach {
                XStreamApp.instance.streamCacheDao.putPoster(PosterCacheEntity(it, "", "none", System.currentTimeMillis()))
            }
        }
        // Stored in fields, so screen() and the tests can reach the activity and home screen
        // later.
        activity = AppDriver.startWithSession(stub.baseUrl(), stub.username(), stub.password())
        home = AppDriver.awaitHome(activity)
        home.requireView().findViewById<View>(R.id.tileSeries).performClick()
        idleUntil("series") { (screen() as? SeriesFragment)?.view != null }
        // The primary list must show five category rows before any test clicks one.
        return screen()!!.requireView().also { view -> idleUntil("categories") { rows(view.findViewById(R.id.primaryList)).size == 5 } }
    }

    private fun screen() = home.childFragmentManager.findFragmentById(R.id.contentContainer)
    /**
     * Category rows are TextViews themselves; first throws if no row starts with the prefix.
     */
    private fun View.rowStarting(prefix: String) = rows(findViewById(R.id.primaryList)).first { (it as TextView).text.startsWith(prefix) }
    private fun titles(grid: RecyclerView) = rows(grid).map { it.text(R.id.tv_title) }
    /**
     * Episode names are read from each row's DURATION_TEXT view.
     */
    private fun episodeTitles(list: RecyclerView) = rows(list).map { it.text(R.id.DURATION_TEXT) }

    @Test fun `J17 series of a category in the grid, and a search by a word`() {
        val view = openSeries()
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        view.rowStarting("Drama").performClick()
        idleUntil("drama") { titles(grid) == listOf("Stub Street") }

        // Search opens a dialog with one EditText. Typing filters the grid before the positive
        // button is pressed, and afterwards the screen shows the "Search: little" label.
        view.withText("Search").performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("little")
        idleUntil("search results") { titles(grid) == listOf("Little Stubs") }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        view.withText("Search: little")
    }

    @Test fun `J18 season 2 lists its episodes, and a played episode queues the next one`() {
        val view = openSeries()
        view.rowStarting("Drama").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        idleUntil("drama") { titles(grid) == listOf("Stub Street") }
        // Drama holds only Stub Street, so row 0 opens its detail screen.
        rows(grid)[0].performClick()

        idleUntil("detail") { (screen() as? SeriesDetailFragment)?.view != null }
        val detail = screen()!!.requireView()
        val episodes = detail.findViewById<RecyclerView>(R.id.trackList)
        // Two season chips; the detail screen also shows the series description.
        idleUntil("seasons") { detail.findViewById<ViewGroup>(R.id.chipGroup).childCount == 2 }
        assertEquals("Neighbours who stand in for others.", detail.text(R.id.trackArtist))
        detail.withText("Season 2").performClick()
        idleUntil("season 2") { episodeTitles(episodes) == listOf("Stub Street - S02E01 - Return") }

        detail.withText("Season 1").performClick()
        idleUntil("season 1") { episodeTitles(episodes) == listOf("Stub Street - S01E01 - Pilot", "Stub Street - S01E02 - Second Take") }
        rows(episodes)[1].performClick()
        val player = AppDriver.player(activity)
        // The played episode is 3012. The queued next episode is season 2's first, so the queue
        // crosses into the next season.
        assertTrue(player.intent.getStringExtra("extra_url")!!.endsWith("/series/stubuser/stubpass/3012.mp4"))
        assertTrue(player.intent.getStringExtra("extra_next_url")!!.endsWith("/series/stubuser/stubpass/3021.mkv"))
        assertTrue(player.intent.getStringExtra("extra_next_title")!!.endsWith("S02E01 - Return"))

        // Ten minutes in, Next: the player saves the episode's position; back on the grid the series card shows it.
        SharedPlayerHolder.get(player).run { idleUntil("the episode loaded", stepMs = 0) { currentMediaItem != null }; seekTo(600_000) }
        player.findViewById<View>(R.id.exo_next).performClick()
        // Back returns to the series grid, whose single card must show its progress bar.
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil("the series' progress") {
            (screen() as? SeriesFragment)?.view?.findViewById<RecyclerView>(R.id.secondaryList)?.let(::rows)?.singleOrNull()?.findViewById<View>(R.id.progress_watch)?.isShown == true
        }
    }

    /**
     * withLockedCategory runs the body with series category "20", Drama, locked.
     */
    @Test fun `a series of a locked category asks for the PIN when opened from Continue Watching`() = AppDriver.withLockedCategory("series", "20", "Drama") {
        // A series history row keeps the series id in categoryId.
        runBlocking { XStreamApp.instance.watchHistoryDao.addToHistory(WatchHistoryEntity(streamId = 3012, name = "Stub Street - S01E02 - Second Take", type = "series", categoryId = "301", positionMs = 600_000)) }
        val view = openSeries()
        // Continue Watching lists Stub Street from the history row added above.
        view.rowStarting("Continue Watching").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        idleUntil("continue watching") { titles(grid) == listOf("Stub Street") }
        rows(grid)[0].performClick()
        idleUntil("the PIN prompt") {
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Enter PIN to open Stub Street"
        }
        // The screen stays on the grid while the PIN prompt shows; the detail screen is not
        // opened.
        assertTrue(screen() is SeriesFragment)
    }

    @Test fun `a series opened while the grid's new order is still being compared leaves the grid without a crash`() {
        val view = openSeries()
        view.rowStarting("Drama").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        idleUntil("drama") { titles(grid) == listOf("Stub Street") }
        val adapter = grid.adapter as SeriesAdapter
        // The list shown before Z–A, kept so the reorder can be detected by identity.
        val shown = adapter.currentList
        // The Z–A diff is held while the card is tapped and the detail opens. Once it is released,
        // the adapter must take the new list without crashing.
        AppDriver.holdingListDiffs({ view.withText("Z–A").performClick() }) {
            rows(grid)[0].performClick()
            idleUntil("detail") { (screen() as? SeriesDetailFragment)?.view != null }
        }
        idleUntil("the new order applied") { adapter.currentList !== shown }
    }
}
