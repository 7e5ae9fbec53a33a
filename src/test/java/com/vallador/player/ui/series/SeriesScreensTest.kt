package com.vallador.player.ui.series

import android.app.AlertDialog
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.ui.vod.MediaHost
import com.vallador.player.ui.vod.MediaHost.Companion.rowStarting
import com.vallador.player.ui.vod.MediaHost.Companion.rows
import com.vallador.player.ui.vod.MediaHost.Companion.text
import com.vallador.player.ui.vod.MediaHost.Companion.withText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class SeriesScreensTest {
    private val stub = XtreamStub.start()
    private val host = MediaHost(stub)

    @After fun stop() = stub.stop()

    private fun titles(grid: RecyclerView) = rows(grid).map { it.text(R.id.tv_title) }
    private fun episodeTitles(list: RecyclerView) = rows(list).map { it.text(R.id.DURATION_TEXT) }

    @Test fun `J17 series of a category in the grid, and a search by a word`() {
        host.start()
        val view = host.show(SeriesFragment())
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        host.idleUntil("categories") { rows(view.findViewById(R.id.primaryList)).size == 5 }
        view.rowStarting(R.id.primaryList, "Drama").performClick()
        host.idleUntil("drama") { titles(grid) == listOf("Stub Street") }

        view.withText("Search").performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("little")
        host.idleUntil("search results") { titles(grid) == listOf("Little Stubs") }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        view.withText("Search: little")
    }

    @Test fun `J18 season 2 lists its episodes, and a played episode queues the next one`() {
        host.start()
        val view = host.show(SeriesFragment())
        host.idleUntil("categories") { rows(view.findViewById(R.id.primaryList)).size == 5 }
        view.rowStarting(R.id.primaryList, "Drama").performClick()
        val grid = view.findViewById<RecyclerView>(R.id.secondaryList)
        host.idleUntil("drama") { titles(grid) == listOf("Stub Street") }
        rows(grid)[0].performClick()

        host.idleUntil("detail") { host.fragmentIn(R.id.contentContainer) is SeriesDetailFragment }
        val detail = host.fragmentIn(R.id.contentContainer)!!.requireView()
        val episodes = detail.findViewById<RecyclerView>(R.id.trackList)
        host.idleUntil("seasons") { detail.findViewById<android.view.ViewGroup>(R.id.chipGroup).childCount == 2 }
        assertEquals("Neighbours who stand in for others.", detail.text(R.id.trackArtist))
        detail.withText("Season 2").performClick()
        host.idleUntil("season 2") { episodeTitles(episodes) == listOf("Stub Street - S02E01 - Return") }

        detail.withText("Season 1").performClick()
        host.idleUntil("season 1") { episodeTitles(episodes) == listOf("Stub Street - S01E01 - Pilot", "Stub Street - S01E02 - Second Take") }
        rows(episodes)[1].performClick()
        host.idleUntil("playback") { host.vm.playbackItem.value != null }
        val item = host.vm.playbackItem.value!!
        assertTrue(item.url.endsWith("/series/stubuser/stubpass/3012.mp4"))
        assertTrue(item.nextUrl.endsWith("/series/stubuser/stubpass/3021.mkv"))
        assertTrue(item.nextTitle, item.nextTitle.endsWith("S02E01 - Return"))
    }
}
