/*
 * Robolectric tests that open the home screen's favourites, history and search tiles against an
 * Xtream stub server and check what those screens list and what they start. Each test saves a
 * session, goes behind the licence gate to the home screen, and waits for the home view model's
 * first load before reading its live and movie lists. A tile or a search puts its screen into the
 * home fragment's content container, and the tests read the laid-out rows of that screen's
 * RecyclerView. Clicks on rows are checked through the PlayerActivity intent they start or the
 * fragment that replaces the content.
 */
package com.vallador.player.ui.lists

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.rows
import com.vallador.player.ui.login.AppDriver.text
import com.vallador.player.ui.search.SearchResultsFragment
import com.vallador.player.ui.vod.VodDetailFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStub
import java.net.InetSocketAddress
import java.net.URL

/** Favourites, history and search screens opened from the home screen, behind the licence gate, on a saved session. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own stub server, which
     * stop() shuts down afterwards.
     */
    private val stub = XtreamStub.start()
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment
    /**
     * A getter, so it reads the view model of whichever activity start() last set; calling it
     * before start() fails on the uninitialised activity.
     */
    private val vm get() = activity.homeViewModel

    @Before fun clear() = AppDriver.clearStore()
    @After fun stop() = stub.stop()

    /**
     * Steps the looper clock 20 ms at a time, so delayed posts run as well as those already due.
     */
    private fun idleUntil(what: String, done: () -> Boolean) = com.vallador.player.ui.login.idleUntil(what, stepMs = 20, done = done)

    /** Behind the licence gate with the session saved, on the home screen once it is loaded. */
    private fun start(server: String = stub.baseUrl(), user: String = stub.username(), password: String = stub.password(), type: String = "xtream") {
        activity = AppDriver.startWithSession(server, user, password, type)
        home = AppDriver.awaitHome(activity)
        // The series data being present and the loading state being null are taken as the end of
        // the first load; the tests then read the live and movie lists with !! on this basis.
        idleUntil("initial load") { vm.seriesList.value.data != null && vm.loadingState.value == null }
    }

    /**
     * Null until a tile or search has put a fragment in the content container.
     */
    private fun content() = home.childFragmentManager.findFragmentById(R.id.contentContainer)

    /** Opens the home screen's [tile] and returns its screen's view. */
    private fun open(tile: Int): View {
        home.requireView().findViewById<View>(tile).performClick()
        // Waits for the new fragment's view to exist, since the click only schedules the fragment
        // transaction.
        idleUntil("screen of the tile") { content()?.view != null }
        return content()!!.requireView()
    }


    @Test fun `J26 favourites tabs filter, play and remove`() {
        start()
        // With favourites emptied first, the two toggles below always add, and the list holds
        // exactly those two.
        runBlocking { XStreamApp.instance.favouriteDao.clearAll() } // as Settings' "Clear favourites" does
        val channel = vm.liveStreams.value.data!!.first { it.streamId == 101 }
        val movie = vm.vodStreams.value.data!!.first { it.streamId == 201 }
        vm.toggleFavourite(channel.streamId, channel.name, channel.streamIcon, "live", channel.categoryId)
        vm.toggleFavourite(movie.streamId, movie.name, movie.streamIcon, "vod", movie.categoryId, movie.containerExtension, movie.rating)
        val view = open(R.id.tileFavourites)
        val list = view.findViewById<RecyclerView>(R.id.rvFavourites)
        // rows() counts laid-out child views, not adapter items, so the wait also covers layout.
        idleUntil("two favourites") { rows(list).size == 2 }

        view.findViewById<View>(R.id.tabFavouritesMovies).performClick()
        idleUntil("movies tab") { rows(list).size == 1 }
        assertEquals("Stub Movie One", rows(list)[0].text(R.id.tvFavouriteName))
        rows(list)[0].performClick()
        // The player URL is built from the stub's credentials, the stream id 201 and the movie's
        // container extension.
        assertTrue(AppDriver.started(activity).getStringExtra("extra_url")!!.endsWith("/movie/stubuser/stubpass/201.mp4"))

        rows(list)[0].findViewById<View>(R.id.btnRemoveFavourite).performClick()
        // Removing the only movie empties the Movies tab, which shows its empty text and hides the
        // list, while the live favourite 101 stays in the view model.
        idleUntil("empty movies tab") { view.findViewById<View>(R.id.tvFavouritesEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertEquals(listOf(101), vm.allFavourites.value.map { it.streamId })
    }

    @Test fun `J27 a played movie is first in history and plays from there`() {
        start()
        vm.playLive(vm.liveStreams.value.data!!.first { it.streamId == 101 })
        idleUntil("live in history") { vm.recentHistory.value.firstOrNull()?.streamId == 101 }
        // started() takes the next started intent off the activity's queue, so draining the live
        // intent here and the movie intent below leaves the history click's intent as the next
        // one.
        assertEquals("LIVE", AppDriver.started(activity).getStringExtra("extra_type"))
        val movie = vm.vodStreams.value.data!!.first { it.streamId == 201 }
        vm.playVod(movie)
        assertEquals("VOD", AppDriver.started(activity).getStringExtra("extra_type"))
        // What the player stores when the movie stops at 2 minutes.
        runBlocking { XStreamApp.instance.watchHistoryDao.savePosition(201, "vod", movie.name, movie.streamIcon, movie.containerExtension, 120_000) }

        val view = open(R.id.tileHistory)
        val list = view.findViewById<RecyclerView>(R.id.rvHistory)
        // At least two rows, since history may also hold entries beyond these two plays.
        idleUntil("history rows") { rows(list).size >= 2 }
        // The movie's saved position is the latest write, so it sorts ahead of the channel played
        // earlier.
        assertEquals(listOf("Stub Movie One", "UK: Stub News HD"), rows(list).take(2).map { it.text(R.id.tvName) })
        assertTrue(rows(list)[0].text(R.id.tvMeta).startsWith("🎬 Movie • "))
        rows(list)[0].performClick()
        val item = AppDriver.started(activity)
        assertTrue(item.getStringExtra("extra_url")!!.endsWith("/movie/stubuser/stubpass/201.mp4"))
        // The 120_000 ms position stored above reaches the player as the resume extra.
        assertEquals(120_000L, item.getLongExtra("extra_resume_pos", 0))
    }

    private fun search(query: String): Pair<View, RecyclerView> {
        // Typing alone does not search; the IME search action on the dashboard field submits the
        // query.
        home.requireView().findViewById<EditText>(R.id.dashboardSearch).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The safe cast keeps waiting while another fragment is still in the container, and the
        // hidden progress view marks the search as finished.
        idleUntil("search for $query") { (content() as? SearchResultsFragment)?.view?.findViewById<View>(R.id.progress_search)?.visibility == View.GONE }
        val view = content()!!.requireView()
        return view to view.findViewById(R.id.rv_search_results)
    }

    @Test fun `J28 search finds a channel and a movie, opens the movie, and shows no results for an unknown word`() {
        start()
        val (_, list) = search("stub")
        idleUntil("results") { rows(list).isNotEmpty() }
        // Rows keyed by their name; getValue throws if an expected result is missing.
        val found = rows(list).associateBy { it.text(R.id.tv_name) }
        assertEquals("📺 Live TV", found.getValue("UK: Stub News HD").text(R.id.tv_type))
        assertTrue(found.getValue("Stub Movie One").text(R.id.tv_type).startsWith("🎬 Movie"))
        found.getValue("Stub Movie One").performClick()
        idleUntil("movie detail") { content() is VodDetailFragment }

        // The second search is sent from the home screen's field while the movie detail is
        // showing, and it replaces that detail with a new results screen.
        val (empty, none) = search("zqxw")
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tv_empty).visibility)
        // The adapter's count checks the data itself, not only what was laid out.
        assertEquals(0, none.adapter!!.itemCount)
    }

    @Test fun `J28 search on an M3U playlist shows its results`() {
        // The stub's playlist under a plain path, as an M3U provider serves it.
        val body = URL("${stub.baseUrl()}/get.php?username=stubuser&password=stubpass&type=m3u_plus").readBytes()
        // Port 0 lets the system pick a free port, and the context serves the stub's playlist
        // bytes with a 200 and their exact length.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/tv.m3u") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            start()
        }
        try {
            // The session uses the plain playlist path as its server, with type "m3u", user "m3u"
            // and an empty password.
            start("http://127.0.0.1:${plain.address.port}/tv.m3u", "m3u", "", "m3u")
            val (_, list) = search("stub")
            idleUntil("results") { rows(list).isNotEmpty() }
            val names = rows(list).map { it.text(R.id.tv_name) }
            // The list of names is the failure message, so a miss shows what was found.
            assertTrue(names.toString(), "UK: Stub News HD" in names && "Stub Movie One" in names)
        } finally {
            // Stops the playlist server at once, whether or not the test passed.
            plain.stop(0)
        }
    }
}
