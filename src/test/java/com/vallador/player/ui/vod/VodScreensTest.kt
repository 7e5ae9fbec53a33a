/*
 * Robolectric tests of the Movies screens, run against an XtreamStub server that each test
 * instance starts and that is stopped after each test. openMovies logs in with the stub's session,
 * fills the lateinit activity and home, and opens Movies from the home tile, so it must run before
 * screen(), savePosition or any grid check. Each test then clicks a category row, after which the
 * titles in the second RecyclerView are checked for content and sort order, along with detail
 * texts and dialogs. Watch positions are written straight into the watch history DAO, and the
 * player's start is checked through the url and resume extras of the intent that AppDriver.player
 * gives back.
 */
package com.vallador.player.ui.vod

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.db.PosterCacheEntity
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.rows
import com.vallador.player.ui.login.AppDriver.text
import com.vallador.player.ui.login.AppDriver.withText
import com.vallador.player.ui.login.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class VodScreensTest {
    /**
     * A new stub for each test, since JUnit builds a new instance of the class for every test
     * method; its base URL and credentials feed the session in openMovies.
     */
    private val stub = XtreamStub.start()
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    /**
     * Runs before each test, so the poster entries and positions a test writes are always written
     * after the store is cleared.
     */
    @Before fun clean() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /** Behind the gate with the stub's saved session, Movies opened from the home screen's tile. */
    private fun openMovies(): View {
        runBlocking {
            // The stub has no poster art: marked as known missing, so no poster search goes out.
            listOf("vod:201", "vod:202", "vod:203").forEach {
                XStreamApp.instance.streamCacheDao.putPoster(PosterCacheEntity(it, "", "none", System.currentTimeMillis()))
            }
        }
        activity = AppDriver.startWithSession(stub.baseUrl(), stub.username(), stub.password())
        home = AppDriver.awaitHome(activity)
        home.requireView().findViewById<View>(R.id.tileMovies).performClick()
        // A non-null view means the fragment in contentContainer is a VodFragment whose view has
        // been created; right after the tile's click, screen() may still give null or another
        // fragment.
        idleUntil("movies") { (screen() as? VodFragment)?.view != null }
        // Waiting for six category rows lets the later rowStarting calls find their row, since
        // first throws NoSuchElementException when no row starts with the prefix.
        return screen()!!.requireView().also { view -> idleUntil("categories") { rows(view.findViewById(R.id.recyclerView1)).size == 6 } }
    }

    /**
     * The fragment now in home's contentContainer: the tests expect a VodFragment for the Movies
     * list and a VodDetailFragment once a movie is opened.
     */
    private fun screen() = home.childFragmentManager.findFragmentById(R.id.contentContainer)
    private fun View.rowStarting(prefix: String) = rows(findViewById(R.id.recyclerView1)).first { (it as TextView).text.startsWith(prefix) }
    /**
     * Titles in row order, read from each row's tv_title, so comparing against a list checks the
     * sort order as well as the content.
     */
    private fun titles(grid: RecyclerView) = rows(grid).map { it.text(R.id.tv_title) }

    /** What the player stores when a movie stops at [positionMs]. */
    private fun savePosition(id: Int, positionMs: Long) {
        // The movie's name, icon and container extension are read from the loaded list, so that
        // list must be loaded first; first throws if no movie has this streamId.
        idleUntil("the movies") { activity.homeViewModel.vodStreams.value.data != null }
        val movie = activity.homeViewModel.vodStreams.value.data!!.first { it.streamId == id }
        runBlocking { XStreamApp.instance.watchHistoryDao.savePosition(id, "vod", movie.name, movie.streamIcon, movie.containerExtension, positionMs) }
    }

    @Test fun `J15 movies sort by name and rating, and a saved position fills Continue Watching`() {
        val view = openMovies()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)

        view.rowStarting("Latest Added").performClick()
        // Latest Added shows all three stub movies, the set the sort buttons reorder below.
        idleUntil("latest movies") { titles(grid).size == 3 }
        view.withText("Z–A").performClick()
        idleUntil("name descending") { titles(grid) == listOf("Stub Movie One", "Stub Comedy Night", "Late Show Movie") }
        view.withText("A–Z").performClick()
        idleUntil("name ascending") { titles(grid) == listOf("Late Show Movie", "Stub Comedy Night", "Stub Movie One") }
        // Z–A and Rating give the same order for these movies, so A–Z runs between them; without
        // it, the rating check would pass even if nothing were reordered.
        view.withText("Rating").performClick()
        idleUntil("by rating") { titles(grid) == listOf("Stub Movie One", "Stub Comedy Night", "Late Show Movie") }
        assertEquals("⭐ 7.2", rows(grid)[0].text(R.id.tv_rating))

        // 600_000 ms is 10 minutes; 202 is Stub Comedy Night, the only title Continue Watching
        // then lists.
        savePosition(202, 600_000)
        view.rowStarting("Continue Watching").performClick()
        idleUntil("continue watching") { titles(grid) == listOf("Stub Comedy Night") }
        assertEquals(View.VISIBLE, rows(grid)[0].findViewById<View>(R.id.progress_watch).visibility)
        rows(grid)[0].performClick()
        val played = AppDriver.player(activity).intent
        // The URL ends in the movie id and its own extension, mkv here against mp4 for 201 below.
        assertTrue(played.getStringExtra("extra_url")!!.endsWith("/movie/stubuser/stubpass/202.mkv"))
        // Read with a default of 0, so a missing extra fails against the stored 600_000.
        assertEquals(600_000L, played.getLongExtra("extra_resume_pos", 0))
    }

    @Test fun `J16 a movie opened from the grid shows its details and offers its saved position on play`() {
        val view = openMovies()
        // 754_000 ms is 754 s, which is 12 minutes 34 seconds: the 12:34 that the resume text and
        // the dialog are expected to show.
        savePosition(201, 754_000)
        view.rowStarting("Action").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)
        idleUntil("action movies") { titles(grid) == listOf("Stub Movie One") }
        rows(grid)[0].performClick()

        idleUntil("detail") { (screen() as? VodDetailFragment)?.view != null }
        val detail = screen()!!.requireView()
        // Waiting on the description text, not only on the view, means the details are filled in
        // before the director and resume texts are read.
        idleUntil("details") { detail.text(R.id.descriptionText) == "A stub goes on an adventure." }
        assertEquals("Director:  Ann Example", detail.text(R.id.directorText))
        assertEquals("Resume from 12:34", detail.text(R.id.resumeText))

        detail.findViewById<View>(R.id.btnPlay).performClick()
        var prompt: AlertDialog? = null
        // The latest dialog is taken only if it is an androidx AlertDialog that is showing and
        // whose message holds 12:34; prompt is assigned inside the condition, so the dialog that
        // matched is the one clicked next.
        idleUntil("resume prompt") { prompt = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains("12:34") == true }; prompt != null }
        prompt!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // Start Over
        val played = AppDriver.player(activity).intent
        assertTrue(played.getStringExtra("extra_url")!!.endsWith("/movie/stubuser/stubpass/201.mp4"))
        // Read with a default of -1, so a missing extra can be told apart from the 0 that Start
        // Over must pass.
        assertEquals(0L, played.getLongExtra("extra_resume_pos", -1))
    }

    /**
     * The body runs with category 11 of type vod locked under the name Comedy; the PIN prompt
     * expected below names Stub Comedy Night.
     */
    @Test fun `a movie of a locked category asks for the PIN before it resumes from Continue Watching`() = AppDriver.withLockedCategory("vod", "11", "Comedy") {
        val view = openMovies()
        savePosition(202, 600_000)
        view.rowStarting("Continue Watching").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)
        idleUntil("continue watching") { titles(grid) == listOf("Stub Comedy Night") }
        rows(grid)[0].performClick()
        // This prompt is cast to the platform android.app.AlertDialog, not the androidx class used
        // for the resume prompt; a dialog of the other class fails the cast, and the condition
        // stays false.
        idleUntil("the PIN prompt") {
            (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.takeIf { it.isShowing }
                ?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Enter PIN to open Stub Comedy Night"
        }
    }

    @Test fun `a movie opened while the grid's new order is still being compared leaves the grid without a crash`() {
        val view = openMovies()
        view.rowStarting("Action").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)
        idleUntil("action movies") { titles(grid) == listOf("Stub Movie One") }
        val adapter = grid.adapter as VodAdapter
        // Kept by reference, so the last wait can tell when the adapter has swapped in another
        // list.
        val shown = adapter.currentList
        // The Z–A click goes in the first block and the movie is opened in the second, so the grid
        // is left while its new order is still being compared.
        AppDriver.holdingListDiffs({ view.withText("Z–A").performClick() }) {
            rows(grid)[0].performClick()
            idleUntil("detail") { (screen() as? VodDetailFragment)?.view != null }
        }
        // !== compares identity, so the condition holds once any new list is in place, even one
        // equal in content, which the Z–A order of this one-movie grid is.
        idleUntil("the new order applied") { adapter.currentList !== shown }
    }
}
