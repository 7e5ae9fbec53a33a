package com.vallador.player.ui.player

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.OpenSubtitlesApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.opensubtitles.OpenSubtitlesStub
import stubs.xtream.XtreamStub
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OnlineSubtitlesTest {
    private val subs = OpenSubtitlesStub.start().also { OpenSubtitlesApi.baseUrl = it.baseUrl() }
    private val xtream = XtreamStub.start()

    @After fun stop() { subs.stop(); xtream.stop() }

    private fun idleUntil(what: String, done: () -> Boolean) = com.vallador.player.ui.login.idleUntil(what, stepMs = 0, done = done)

    @Test fun `J22 an episode's online subtitle is found, downloaded and applied to the player`() {
        assertThrows(IOException::class.java) { OpenSubtitlesApi.login("subuser", "wrong") }
        runBlocking { XStreamApp.instance.preferencesRepository.saveOpenSubsSession("subuser", OpenSubtitlesApi.login("subuser", "subpass").token) }
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, "${xtream.baseUrl()}/series/stubuser/stubpass/3012.mkv")
            .putExtra(PlayerActivity.EXTRA_TITLE, "Stub Street S01E02")
            .putExtra(PlayerActivity.EXTRA_TYPE, "series")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        SearchOnlineSubtitlesAction(activity)()
        var dialog: AlertDialog? = null
        idleUntil("the subtitle list") { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.listView?.count == 1 }
        assertEquals("[en] Stub Street S01E02.en.srt", dialog!!.listView.adapter.getItem(0))
        dialog!!.listView.performItemClick(null, 0, 0)
        val player = SharedPlayerHolder.get(activity)
        idleUntil("the subtitle track playing") { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        val file = File(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.path!!)
        assertEquals("Stub Street, season 1, episode 2.", file.readLines()[2])
    }
}
