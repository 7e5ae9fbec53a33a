package com.vallador.player.ui.player

import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.VodStream
import com.vallador.player.ui.player.PlayerHost.Companion.idleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.xtream.XtreamStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadySurfaceView::class])
class PlayerJobsTest {
    private val stub = XtreamStub.start()
    private lateinit var host: PlayerHost
    private val dao get() = XStreamApp.instance.watchHistoryDao

    @Before fun start() { host = PlayerHost(stub).start() }

    @After fun stop() {
        ReadySurfaceView.ready = true
        LibVLCPlayerHolder.stop()
        runBlocking { host.prefs.setVodPlayerEngine("exo") }
        host.stop()
    }

    private fun play() = Robolectric.buildActivity(PlayerActivity::class.java, host.playerIntent()).setup()

    @Test fun `J19 zapping from channel 101 plays its neighbour 102 and adds it to the history`() {
        runBlocking { dao.removeFromHistory(102, "live") }
        host.vm.playLive(host.vm.liveStreams.value.data!!.first { it.streamId == 101 })
        val activity = play().get()
        idleUntil("101 on LibVLC") { stub.requestCount("/live/stubuser/stubpass/101.") > 0 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        idleUntil("102 on LibVLC") { stub.requestCount("/live/stubuser/stubpass/102.") > 0 }
        idleUntil("102 in the history") { runBlocking { dao.getRecentHistory().first() }.any { it.streamId == 102 && it.type == "live" } }
        val before = stub.requestCount("/live/stubuser/stubpass/101.")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idleUntil("back on 101") { stub.requestCount("/live/stubuser/stubpass/101.") > before }
    }

    @Test fun `J20 a movie resumes where it was paused, and the next episode follows the first`() {
        runBlocking { host.prefs.setVodPlayerEngine("vlc"); dao.removeFromHistory(201, "vod") }
        val movie = VodStream(streamId = 201, name = "Stub Movie One", containerExtension = "mp4")
        host.vm.playVod(movie)
        val first = play()
        idleUntil("the movie on LibVLC") { LibVLCPlayerHolder.isPlaying() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        first.pause()
        var saved = 0L
        idleUntil("the saved position") { saved = runBlocking { dao.getSavedPosition(201, "vod") } ?: 0L; saved >= 60_000L }
        first.stop().destroy()
        host.vm.playVod(movie)
        idleUntil("the resume prompt") { host.vm.resumePrompt.value != null }
        host.vm.confirmResume(true)
        play()
        idleUntil("the movie resumed at $saved ms") { LibVLCPlayerHolder.currentTimeMs() >= saved }

        host.vm.loadSeriesInfo(301)
        idleUntil("the series") { host.vm.seriesInfo.value.data != null }
        val episode = host.vm.seriesInfo.value.data!!.episodes!!.getValue("1").first { it.id == "3011" }
        host.vm.playEpisode(episode, "Stub Street", 301, "")
        play()
        idleUntil("episode 3012 after 3011 ends", 60_000) { stub.requestCount("/series/stubuser/stubpass/3012.") > 0 }
    }

    @Test fun `J21 a catch-up seek LibVLC cannot make in place reopens the shifted timeshift URL`() {
        ReadySurfaceView.ready = false
        host.vm.loadFullEpg(101, "UK: Stub News HD", 3)
        val now = System.currentTimeMillis() / 1000
        idleUntil("the archive") { host.vm.catchupEpg.value.data.orEmpty().any { it.hasArchive == 1 && it.stopTimestamp < now } }
        val programme = host.vm.catchupEpg.value.data!!.first { it.hasArchive == 1 && it.stopTimestamp < now }
        host.vm.playCatchup(host.vm.liveStreams.value.data!!.first { it.streamId == 101 }, programme)
        val intent = host.playerIntent()
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val surface = activity.findViewById<SurfaceView>(R.id.vlcSurface)
        idleUntil("LibVLC waiting for its surface") { surface.isShown && surface.width > 0 }
        activity.findViewById<View>(R.id.exo_ffwd).performClick()
        // +30 s: same start minute, one minute less to the end.
        val shifted = intent.getStringExtra("extra_url")!!
            .replace(Regex("/(\\d+)(/[^/]+/101\\.ts)$")) { "/${it.groupValues[1].toInt() - 1}${it.groupValues[2]}" }
        ReadySurfaceView.ready = true
        idleUntil("the shifted URL") { stub.requestCount(shifted.removePrefix(stub.baseUrl())) > 0 }
    }

    @Test fun `J22 speed, aspect ratio, engine switch and sleep timer change the player`() {
        host.vm.playVod(VodStream(streamId = 202, name = "Stub Comedy Night", containerExtension = "mkv"))
        val activity = play().get()
        val player = SharedPlayerHolder.get(activity)
        idleUntil("the movie on ExoPlayer") { player.currentMediaItem != null }
        fun choose(button: Int, row: Int) {
            activity.findViewById<View>(button).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, 0)
        }
        choose(R.id.btnSpeed, 4)
        assertEquals(1.5f, player.playbackParameters.speed)
        activity.findViewById<View>(R.id.btnAspectRatio).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.findViewById<PlayerView>(R.id.playerView).resizeMode)
        choose(R.id.btnExternalPlayer, 1)
        idleUntil("the movie on LibVLC") { LibVLCPlayerHolder.isPlaying() }
        choose(R.id.btnSleepTimer, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue(activity.isFinishing)
    }
}
