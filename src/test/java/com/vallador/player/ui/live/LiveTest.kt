/*
 * Robolectric tests of the Live screen against an Xtream stub: each test logs in through the login
 * form, waits for the home screen and opens the Live tile. Categories are read from the first
 * RecyclerView and channels from the second, and rows are found by their shown text; list dialogs
 * are answered by picking an item by its label. Because the database and settings persist across
 * tests in one JVM, each test adds restoring lambdas to undo, and @After runs them before it stops
 * the stub. A test that stops the stub itself clears stubRunning, so it is not stopped twice.
 */
package com.vallador.player.ui.live

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.repository.CacheRepository
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.rows
import com.vallador.player.ui.login.AppDriver.prefs
import com.vallador.player.ui.player.PlayerActivity
import com.vallador.player.ui.player.SharedPlayerHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.xtream.XtreamStub
import java.time.Duration

/**
 * Runs with a 1280×720 dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LiveTest {
    private val stub = XtreamStub.start()
    /**
     * Set to false by a test that stops the stub itself.
     */
    private var stubRunning = true
    /** The app's database and settings outlive a test in this JVM: what a test changes it puts back. */
    private val undo = mutableListOf<() -> Unit>()

    @Before fun clean() = AppDriver.clearStore()

    @After fun stop() {
        // Runs the undo lambdas before the stub stops; a lambda that talks to the stub would need
        // it still running.
        undo.forEach { it() }
        if (stubRunning) stub.stop()
    }

    /** Steps the main looper (with its clock, so lists lay out) until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        // A 20-second wall-clock deadline, checked only after done() has had a chance to succeed.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Advances the main looper's clock by 50 ms per step, then sleeps 20 ms so IO
            // coroutines on other threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Behind the licence gate: logs in on the stub, then opens Live from the home screen's tile. */
    private fun openLive(before: (MainActivity) -> Unit = {}): Pair<MainActivity, LiveFragment> {
        val activity = AppDriver.startBehindGate()
        AppDriver.login(activity, stub.baseUrl(), stub.username(), stub.password())
        AppDriver.awaitHome(activity)
        // Runs after the home screen is shown but before Live opens, so settings it changes, such
        // as hidden categories or the player engine, are already in place when the screen loads.
        before(activity)
        return activity to tile(activity)
    }

    /**
     * Also used to reopen Live after navigating back, which is how category restoration is
     * checked.
     */
    private fun tile(activity: MainActivity): LiveFragment {
        val home = AppDriver.awaitHome(activity)
        home.requireView().findViewById<View>(R.id.tileLive).performClick()
        var live: LiveFragment? = null
        until("categories") {
            live = home.childFragmentManager.findFragmentById(R.id.contentContainer) as? LiveFragment
            // Waits for both the fragment's view and at least one category row, since the tile
            // click only starts the transaction.
            live?.view != null && categoryNames(live!!).isNotEmpty()
        }
        return live!!
    }

    private fun list(live: LiveFragment, id: Int) = live.requireView().findViewById<RecyclerView>(id)
    private fun categoryNames(live: LiveFragment) =
        rows(list(live, R.id.playerRecyclerView1)).map { (it as TextView).text.toString().substringBefore("  (") }
    private fun categoryRow(live: LiveFragment, name: String) =
        rows(list(live, R.id.playerRecyclerView1)).first { (it as TextView).text.toString().substringBefore("  (") == name }
    private fun channelNames(live: LiveFragment) =
        rows(list(live, R.id.playerRecyclerView2)).map { it.findViewById<TextView>(R.id.tvName).text.toString() }
    private fun channelRow(live: LiveFragment, name: String) =
        rows(list(live, R.id.playerRecyclerView2)).first { it.findViewById<TextView>(R.id.tvName).text == name }

    private fun openCategory(live: LiveFragment, name: String, firstChannel: String) {
        categoryRow(live, name).performClick()
        // The channel list counts as loaded once the named first channel appears.
        until("$name channels") { channelNames(live).contains(firstChannel) }
    }

    /** Picks [label] in the latest list dialog (LiveChannelDialogs). */
    private fun choose(label: String) {
        // The cast throws if the latest dialog is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val listView: ListView = dialog.listView
        // first() throws if no item in the dialog's adapter equals the label.
        val index = (0 until listView.adapter.count).first { listView.adapter.getItem(it) == label }
        listView.performItemClick(null, index, listView.adapter.getItemId(index))
        until("dialog closed") { !dialog.isShowing }
    }

    @Test fun `J9 categories and channels from the stub, hidden left out, favourites row, last category restored`() {
        val (activity, live) = openLive {
            // Category 3 is hidden before Live opens, and the wait confirms the view model sees
            // it; the undo below shows it again after the test.
            runBlocking { it.homeViewModel.setCategoryHidden(Category("3", "Adults XXX"), "live", true) }
            until("hidden saved") { "3" in it.homeViewModel.getHiddenIds("live").value }
            undo += { runBlocking { it.homeViewModel.setCategoryHidden(Category("3", "Adults XXX"), "live", false) } }
        }
        undo += { runBlocking { XStreamApp.instance.favouriteDao.remove(101) } }
        // Four rows: the two built-in categories, then News and Sports, with the hidden category
        // left out.
        until("provider categories") { categoryNames(live).size == 4 }
        assertEquals(listOf("Recently Watched", "Favourites", "News", "Sports"), categoryNames(live))

        openCategory(live, "News", "UK: Stub News HD")
        val row = channelRow(live, "UK: Stub News HD")
        // The now-playing guide loads after the rows, so the test waits until the EPG text is
        // shown.
        until("now-playing EPG") { row.findViewById<TextView>(R.id.tvEpg).isShown }
        assertTrue(row.findViewById<TextView>(R.id.tvEpg).text.isNotBlank())
        assertTrue(row.findViewById<View>(R.id.progressEpg).isShown)

        row.findViewById<View>(R.id.btnFav).performClick()
        // The favourite button's effect is checked in the view model's ids before the Favourites
        // category is opened.
        until("favourite saved") { 101 in activity.homeViewModel.favouriteIds.value }
        openCategory(live, "Favourites", "UK: Stub News HD")
        assertEquals(listOf("UK: Stub News HD"), channelNames(live))

        val swipe = live.requireView().findViewById<SwipeRefreshLayout>(R.id.playerSwipeRefreshLayout).apply { isRefreshing = true }
        val fetched = stub.requestCount("/player_api.php?action=get_live_categories")
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is done once the categories endpoint has been requested again and the
        // spinner has cleared.
        until("refreshed") { stub.requestCount("/player_api.php?action=get_live_categories") > fetched && !swipe.isRefreshing }

        openCategory(live, "News", "UK: Stub News HD")
        activity.onBackPressedDispatcher.onBackPressed()
        val again = tile(activity)
        // After going back and reopening Live, News is selected again and its channels are listed
        // without a click.
        until("News restored") { channelNames(again) == listOf("UK: Stub News HD") && categoryRow(again, "News").isSelected }
    }

    @Test fun `J10 preview plays the stub's live URL, goes fullscreen shared, and a failing URL shows the placeholder`() {
        // The current engine is saved first so the undo can restore it.
        val engine = runBlocking { prefs.getLivePlayerEngine() }
        undo += { runBlocking { prefs.setLivePlayerEngine(engine) } }
        // The "exo" engine is set before Live opens, so the preview uses it.
        val (activity, live) = openLive { runBlocking { prefs.setLivePlayerEngine("exo") } }
        until("provider categories") { categoryNames(live).contains("Sports") }
        openCategory(live, "Sports", "Stub Sport 1")

        // The first click on a row starts the preview, which requests the stream URL for id 102
        // from the stub.
        channelRow(live, "Stub Sport 1").performClick()
        until("stream requested") { stub.requestCount("/live/stubuser/stubpass/102") > 0 }
        // A second click on the row already previewing opens fullscreen, with the shared-player
        // flag and the stream id 102 as extras.
        channelRow(live, "Stub Sport 1").performClick()
        val fullscreen = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, fullscreen.component!!.className)
        assertTrue(fullscreen.getBooleanExtra(PlayerActivity.EXTRA_USE_SHARED, false))
        assertEquals(102, fullscreen.getIntExtra(PlayerActivity.EXTRA_STREAM_ID, 0))

        // With the stub stopped, the next channel's stream cannot load.
        stub.stop()
        stubRunning = false
        channelRow(live, "Stub Sport 2").performClick()
        val placeholder = live.requireView().findViewById<View>(R.id.playerLinearLayout5)
        until("placeholder") { placeholder.isShown }
        // The failed URL for stream 103 is recorded in SharedPlayerHolder, the placeholder is
        // shown, and the progress bar is hidden.
        assertTrue(SharedPlayerHolder.isRecentlyFailed(activity.homeViewModel.getLiveStreamUrl(103)!!))
        assertFalse(live.requireView().findViewById<View>(R.id.playerProgressBar3).isShown)
    }

    @Test fun `J11 channel actions toggle the favourite and refresh EPG, category moves up`() {
        val (activity, live) = openLive()
        until("provider categories") { categoryNames(live).contains("News") }
        openCategory(live, "News", "UK: Stub News HD")

        // Toggled twice, so the favourites are left as found.
        val favourites = activity.homeViewModel.favouriteIds
        val wasFavourite = 101 in favourites.value
        // The order of labels depends on the current state, so the loop ends where it began: a
        // channel that is not a favourite gets Add, then Remove.
        for (label in if (wasFavourite) listOf("Remove from Favourites", "Add to Favourites") else listOf("Add to Favourites", "Remove from Favourites")) {
            val expected = label.startsWith("Add")
            channelRow(live, "UK: Stub News HD").performLongClick()
            choose(label)
            until(label) { (101 in favourites.value) == expected }
        }

        val before = stub.requestCount("/player_api.php?action=get_short_epg")
        channelRow(live, "UK: Stub News HD").performLongClick()
        choose("Refresh EPG for this channel")
        // Counting requests before the action tells this request apart from earlier EPG loads.
        until("short EPG requested") { stub.requestCount("/player_api.php?action=get_short_epg") > before }
        // A forced load asks the provider again though the channel has a cached guide.
        val cache = CacheRepository(XStreamApp.instance.streamCacheDao)
        // An empty guide is cached for 101, and the undo deletes it after the test.
        runBlocking { cache.putEpg(101, EpgResponse()) }
        undo += { runBlocking { cache.deleteEpg(101) } }
        val cached = stub.requestCount("/player_api.php?action=get_short_epg")
        activity.homeViewModel.loadEpgForChannel(101, "UK: Stub News HD", force = true)
        // Even with a cached guide, force = true must send another short-EPG request to the stub.
        until("forced short EPG") { stub.requestCount("/player_api.php?action=get_short_epg") > cached }

        categoryRow(live, "News").performLongClick()
        choose("Move Up")
        // Move Up swaps News with Favourites on screen.
        until("News moved up") { categoryNames(live).take(3) == listOf("Recently Watched", "News", "Favourites") }
        // The saved order stores category ids, with the built-in categories under their own keys
        // and "1" for News.
        assertEquals(listOf("__xstream_live_recent", "1", "__xstream_live_favourites"), runBlocking { prefs.liveCategoryOrder.first() }.take(3))
        categoryRow(live, "News").performLongClick()
        choose("Reset Live category order")
        // Resetting returns to the default order, with the built-in categories ahead of News.
        until("order reset") { categoryNames(live).take(3) == listOf("Recently Watched", "Favourites", "News") }
    }
}
