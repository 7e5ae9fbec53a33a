/*
 * A Robolectric test that logs in to an OpenSubtitles stub, plays an episode from an Xtream stub,
 * and checks that a subtitle found online is downloaded and applied as a text track.
 * OpenSubtitlesApi.baseUrl is pointed at the subtitle stub as soon as the test instance is built,
 * before any request goes out. playStubStreetS01E02 walks Series, Drama, Stub Street and the
 * episode row, then returns the player. The test runs the search action, picks the only result
 * from the dialog, and waits for the player to select a text track.
 */
package com.vallador.player.ui.player

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.OpenSubtitlesApi
import com.vallador.player.data.db.PosterCacheEntity
import com.vallador.player.ui.login.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.opensubtitles.OpenSubtitlesStub
import stubs.xtream.XtreamStub
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OnlineSubtitlesTest {
    /**
     * Setting the base URL through `also` runs at construction time, ahead of the login calls in
     * the test.
     */
    private val subs = OpenSubtitlesStub.start().also { OpenSubtitlesApi.baseUrl = it.baseUrl() }
    private val xtream = XtreamStub.start()

    @Before fun clean() = AppDriver.clearStore()
    @After fun stop() { subs.stop(); xtream.stop() }

    /** Steps the looper only (stepMs 0: the player's clock stands still) unless [stepMs] is given, as for the lists' layout. */
    private fun idleUntil(what: String, stepMs: Long = 0, done: () -> Boolean) = com.vallador.player.ui.login.idleUntil(what, stepMs = stepMs, done = done)

    /** Behind the gate with the stub's saved session: Series from the home tile, Stub Street, S01E02 played. */
    private fun playStubStreetS01E02(): PlayerActivity {
        // The stub has no poster art: marked as known missing, so no poster search goes out.
        runBlocking { XStreamApp.instance.streamCacheDao.putPoster(PosterCacheEntity("series:301", "", "none", System.currentTimeMillis())) }
        val activity = AppDriver.startWithSession(xtream.baseUrl(), xtream.username(), xtream.password())
        val home = AppDriver.awaitHome(activity)
        // Returns the row of the given list on the current content screen that holds a text
        // starting with text. It stays null until that row is laid out.
        fun row(list: Int, text: String) = home.childFragmentManager.findFragmentById(R.id.contentContainer)?.view?.findViewById<RecyclerView>(list)
            ?.let(AppDriver::rows).orEmpty().firstOrNull { row -> AppDriver.descendants(row).any { it is TextView && it.text.startsWith(text) } }
        // Advances the clock 50 ms per check so the lists can lay out, then clicks the row once it
        // appears.
        fun click(list: Int, text: String) = idleUntil(text, 50) { row(list, text) != null }.also { row(list, text)!!.performClick() }
        home.requireView().findViewById<View>(R.id.tileSeries).performClick()
        click(R.id.primaryList, "Drama")
        click(R.id.secondaryList, "Stub Street")
        click(R.id.trackList, "Stub Street - S01E02")
        return AppDriver.player(activity)
    }

    @Test fun `J22 an episode's online subtitle is found, downloaded and applied to the player`() {
        // A wrong password must throw IOException. The right login's token is then saved as the
        // OpenSubtitles session that the search action uses.
        assertThrows(IOException::class.java) { OpenSubtitlesApi.login("subuser", "wrong") }
        runBlocking { XStreamApp.instance.preferencesRepository.saveOpenSubsSession("subuser", OpenSubtitlesApi.login("subuser", "subpass").token) }
        val activity = playStubStreetS01E02()
        SearchOnlineSubtitlesAction(activity)()
        var dialog: AlertDialog? = null
        // Waits until the latest dialog is an AlertDialog whose list holds exactly one entry.
        idleUntil("the subtitle list") { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.listView?.count == 1 }
        assertEquals("[en] Stub Street S01E02.en.srt", dialog!!.listView.adapter.getItem(0))
        // Picking entry 0 downloads the file and adds it to the current media item as a subtitle
        // configuration.
        dialog!!.listView.performItemClick(null, 0, 0)
        val player = SharedPlayerHolder.get(activity)
        idleUntil("the subtitle track playing") { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        // The single subtitle configuration points to a local file. Its line at index 2 is the cue
        // text, which follows the index line and the timing line.
        val file = File(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.path!!)
        assertEquals("Stub Street, season 1, episode 2.", file.readLines()[2])
    }
}
