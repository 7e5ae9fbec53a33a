package com.vallador.player.ui.vod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.ui.vod.MediaHost.Companion.rowStarting
import com.vallador.player.ui.vod.MediaHost.Companion.rows
import com.vallador.player.ui.vod.MediaHost.Companion.text
import com.vallador.player.ui.vod.MediaHost.Companion.withText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class VodScreensTest {
    private val stub = XtreamStub.start()
    private val host = MediaHost(stub)

    @After fun stop() = stub.stop()

    private fun titles(grid: RecyclerView) = rows(grid).map { it.text(R.id.tv_title) }

    /** What the player stores when a movie stops at [positionMs]. */
    private fun savePosition(id: Int, positionMs: Long) = runBlocking {
        val movie = host.vm.vodStreams.value.data!!.first { it.streamId == id }
        XStreamApp.instance.watchHistoryDao.savePosition(id, "vod", movie.name, movie.streamIcon, movie.containerExtension, positionMs)
    }

    @Test fun `J15 movies sort by name and rating, and a saved position fills Continue Watching`() {
        host.start()
        val view = host.show(VodFragment())
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)
        host.idleUntil("categories") { rows(view.findViewById(R.id.recyclerView1)).size == 6 }

        view.rowStarting(R.id.recyclerView1, "Latest Added").performClick()
        host.idleUntil("latest movies") { titles(grid).size == 3 }
        view.withText("Z–A").performClick()
        host.idleUntil("name descending") { titles(grid) == listOf("Stub Movie One", "Stub Comedy Night", "Late Show Movie") }
        view.withText("A–Z").performClick()
        host.idleUntil("name ascending") { titles(grid) == listOf("Late Show Movie", "Stub Comedy Night", "Stub Movie One") }
        view.withText("Rating").performClick()
        host.idleUntil("by rating") { titles(grid) == listOf("Stub Movie One", "Stub Comedy Night", "Late Show Movie") }
        assertEquals("⭐ 7.2", rows(grid)[0].text(R.id.tv_rating))

        savePosition(202, 600_000)
        view.rowStarting(R.id.recyclerView1, "Continue Watching").performClick()
        host.idleUntil("continue watching") { titles(grid) == listOf("Stub Comedy Night") }
        assertEquals(View.VISIBLE, rows(grid)[0].findViewById<View>(R.id.progress_watch).visibility)
        rows(grid)[0].performClick()
        host.idleUntil("playback") { host.vm.playbackItem.value != null }
        assertTrue(host.vm.playbackItem.value!!.url.endsWith("/movie/stubuser/stubpass/202.mkv"))
        assertEquals(600_000L, host.vm.playbackItem.value!!.resumePosition)
    }

    @Test fun `J16 a movie opened from the grid shows its details and offers its saved position on play`() {
        host.start()
        savePosition(201, 754_000)
        val view = host.show(VodFragment())
        host.idleUntil("categories") { rows(view.findViewById(R.id.recyclerView1)).size == 6 }
        view.rowStarting(R.id.recyclerView1, "Action").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView2)
        host.idleUntil("action movies") { titles(grid) == listOf("Stub Movie One") }
        rows(grid)[0].performClick()

        host.idleUntil("detail") { host.fragmentIn(R.id.contentContainer) is VodDetailFragment }
        val detail = host.fragmentIn(R.id.contentContainer)!!.requireView()
        host.idleUntil("details") { detail.text(R.id.descriptionText) == "A stub goes on an adventure." }
        assertEquals("Director:  Ann Example", detail.text(R.id.directorText))
        assertEquals("Resume from 12:34", detail.text(R.id.resumeText))

        detail.findViewById<View>(R.id.btnPlay).performClick()
        host.idleUntil("resume prompt") { host.vm.resumePrompt.value != null }
        val prompt = host.vm.resumePrompt.value!!
        assertEquals(754_000L, prompt.savedPosition)
        assertTrue(prompt.item.url.endsWith("/movie/stubuser/stubpass/201.mp4"))
        host.vm.confirmResume(false) // Start Over
        assertEquals(0L, host.vm.playbackItem.value!!.resumePosition)
    }
}
