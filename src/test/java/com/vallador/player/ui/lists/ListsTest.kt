package com.vallador.player.ui.lists

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.StreamType
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.favourites.FavouritesFragment
import com.vallador.player.ui.history.HistoryFragment
import com.vallador.player.ui.search.SearchResultsFragment
import com.vallador.player.ui.vod.VodDetailFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.xtream.XtreamStub
import java.net.InetSocketAddress
import java.net.URL

/** Favourites, history and search screens in an activity of their own, on a session with the stub provider. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val stub = XtreamStub.start()
    private lateinit var activity: FragmentActivity
    private lateinit var vm: HomeViewModel

    @After fun stop() = stub.stop()

    private fun idleUntil(what: String, done: () -> Boolean) = com.vallador.player.ui.login.idleUntil(what, stepMs = 20, done = done)

    /** The licence is not granted; the session is saved and loaded as a login does. */
    private fun start(server: String = stub.baseUrl(), user: String = stub.username(), password: String = stub.password(), type: String = "xtream") {
        assertFalse(LicenseRepository(RuntimeEnvironment.getApplication()).savedAccessDecision.allowed)
        runBlocking { XStreamApp.instance.preferencesRepository.saveSession(server, user, password, type) }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.contentContainer })
        vm = ViewModelProvider(activity)[HomeViewModel::class.java]
        vm.init()
        idleUntil("initial load") { vm.loadingState.value == HomeViewModel.LoadingState.Done }
    }

    private fun show(fragment: Fragment): View {
        activity.supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment).commitNow()
        return fragment.requireView()
    }

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun `J26 favourites tabs filter, play and remove`() {
        start()
        runBlocking { XStreamApp.instance.favouriteDao.clearAll() } // as Settings' "Clear favourites" does
        val channel = vm.liveStreams.value.data!!.first { it.streamId == 101 }
        val movie = vm.vodStreams.value.data!!.first { it.streamId == 201 }
        vm.toggleFavourite(channel.streamId, channel.name, channel.streamIcon, "live", channel.categoryId)
        vm.toggleFavourite(movie.streamId, movie.name, movie.streamIcon, "vod", movie.categoryId, movie.containerExtension, movie.rating)
        val view = show(FavouritesFragment())
        val list = view.findViewById<RecyclerView>(R.id.rvFavourites)
        idleUntil("two favourites") { rows(list).size == 2 }

        view.findViewById<View>(R.id.tabFavouritesMovies).performClick()
        idleUntil("movies tab") { rows(list).size == 1 }
        assertEquals("Stub Movie One", rows(list)[0].text(R.id.tvFavouriteName))
        rows(list)[0].performClick()
        idleUntil("playback") { vm.playbackItem.value != null }
        assertTrue(vm.playbackItem.value!!.url.endsWith("/movie/stubuser/stubpass/201.mp4"))

        rows(list)[0].findViewById<View>(R.id.btnRemoveFavourite).performClick()
        idleUntil("empty movies tab") { view.findViewById<View>(R.id.tvFavouritesEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertEquals(listOf(101), vm.allFavourites.value.map { it.streamId })
    }

    @Test fun `J27 a played movie is first in history and plays from there`() {
        start()
        vm.playLive(vm.liveStreams.value.data!!.first { it.streamId == 101 })
        idleUntil("live in history") { vm.recentHistory.value.firstOrNull()?.streamId == 101 }
        val movie = vm.vodStreams.value.data!!.first { it.streamId == 201 }
        vm.playVod(movie)
        idleUntil("movie playback") { vm.playbackItem.value?.type == StreamType.VOD }
        vm.clearPlayback()
        // What the player stores when the movie stops at 2 minutes.
        runBlocking { XStreamApp.instance.watchHistoryDao.savePosition(201, "vod", movie.name, movie.streamIcon, movie.containerExtension, 120_000) }

        val view = show(HistoryFragment())
        val list = view.findViewById<RecyclerView>(R.id.rvHistory)
        idleUntil("history rows") { rows(list).size >= 2 }
        assertEquals(listOf("Stub Movie One", "UK: Stub News HD"), rows(list).take(2).map { it.text(R.id.tvName) })
        assertTrue(rows(list)[0].text(R.id.tvMeta).startsWith("🎬 Movie • "))
        rows(list)[0].performClick()
        idleUntil("playback from history") { vm.playbackItem.value != null }
        val item = vm.playbackItem.value!!
        assertTrue(item.url.endsWith("/movie/stubuser/stubpass/201.mp4"))
        assertEquals(120_000L, item.resumePosition)
    }

    private fun search(query: String): Pair<View, RecyclerView> {
        val view = show(SearchResultsFragment.newInstance(query))
        idleUntil("search for $query") { view.findViewById<View>(R.id.progress_search).visibility == View.GONE }
        return view to view.findViewById(R.id.rv_search_results)
    }

    @Test fun `J28 search finds a channel and a movie, opens the movie, and shows no results for an unknown word`() {
        start()
        val (_, list) = search("stub")
        idleUntil("results") { rows(list).isNotEmpty() }
        val found = rows(list).associateBy { it.text(R.id.tv_name) }
        assertEquals("📺 Live TV", found.getValue("UK: Stub News HD").text(R.id.tv_type))
        assertTrue(found.getValue("Stub Movie One").text(R.id.tv_type).startsWith("🎬 Movie"))
        found.getValue("Stub Movie One").performClick()
        idleUntil("movie detail") { activity.supportFragmentManager.findFragmentById(R.id.contentContainer) is VodDetailFragment }

        val (empty, none) = search("zqxw")
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tv_empty).visibility)
        assertEquals(0, none.adapter!!.itemCount)
    }

    @Test fun `J28 search on an M3U playlist shows its results`() {
        // The stub's playlist under a plain path, as an M3U provider serves it.
        val body = URL("${stub.baseUrl()}/get.php?username=stubuser&password=stubpass&type=m3u_plus").readBytes()
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/tv.m3u") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            start()
        }
        try {
            start("http://127.0.0.1:${plain.address.port}/tv.m3u", "m3u", "", "m3u")
            val (_, list) = search("stub")
            idleUntil("results") { rows(list).isNotEmpty() }
            val names = rows(list).map { it.text(R.id.tv_name) }
            assertTrue(names.toString(), "UK: Stub News HD" in names && "Stub Movie One" in names)
        } finally {
            plain.stop(0)
        }
    }
}
