/*
 * Robolectric tests of player jobs started from the home screen on an Xtream stub: zapping live
 * channels, resuming a closed movie, queueing the next episode, catch-up seeking, and the speed,
 * aspect, engine and sleep controls. Before each test the store is cleared, the activity starts
 * with the stub's session, and the home fragment is awaited. After each test LibVLC is stopped and
 * the VOD engine is reset to "exo", so a test that switched to LibVLC does not carry that setting
 * into the next. Progress is read from the stub's request counts, the watch history DAO and
 * LibVLCPlayerHolder, with idleUntil stepping the main looper between checks.
 */
package com.vallador.player.ui.player

import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import com.vallador.player.ui.login.AppDriver.prefs
import com.vallador.player.ui.login.ReadySurfaceView
import com.vallador.player.ui.login.idleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.xtream.XtreamStub
import java.io.File
import java.time.Duration

/** Behind the licence gate with a saved session on the stub; each screen opened from the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadySurfaceView::class])
class PlayerJobsTest {
    private val stub = XtreamStub.start()
    /**
     * A getter, so each use reads the DAO from the current application instance.
     */
    private val dao get() = XStreamApp.instance.watchHistoryDao
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before fun start() {
        AppDriver.clearStore()
        activity = AppDriver.startWithSession(stub.baseUrl(), stub.username(), stub.password())
        home = AppDriver.awaitHome(activity)
    }

    @After fun stop() {
        LibVLCPlayerHolder.stop()
        runBlocking { prefs.setVodPlayerEngine("exo") }
        stub.stop()
    }

    /**
     * The fragment in the home screen's content container, which is whichever screen was opened
     * last.
     */
    private fun screen() = home.childFragmentManager.findFragmentById(R.id.contentContainer)

    /** Clicks (or presses OK on) the row of [list] that shows a text starting with [text], once it is listed. */
    private fun pick(list: Int, text: String, ok: Boolean = false) {
        var row: View? = null
        idleUntil(text) {
            // Only the RecyclerView's laid-out children are searched, so a row that is not bound
            // yet cannot match.
            val rows = activity.findViewById<RecyclerView>(list)?.let { r -> (0 until r.childCount).map(r::getChildAt) }.orEmpty()
            row = rows.firstOrNull { AppDriver.descendants(it).any { v -> (v as? TextView)?.text?.startsWith(text) == true } }
            row != null
        }
        // With ok, the row takes focus and gets a DPAD_CENTER key press instead of a click, as a
        // remote's OK button would send.
        if (ok) row!!.apply { requestFocus() }.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) else row!!.performClick()
    }

    /** Movies tile, Latest Added, [title], Play on its detail screen. */
    private fun playMovie(title: String) {
        home.requireView().findViewById<View>(R.id.tileMovies).performClick()
        pick(R.id.recyclerView1, "Latest Added")
        pick(R.id.recyclerView2, title)
        play()
    }

    private fun play() {
        // Waits for the detail screen's Play button and then clicks it on whatever screen is
        // current.
        idleUntil("the detail screen") { screen()?.view?.findViewById<View>(R.id.btnPlay) != null }
        screen()!!.requireView().findViewById<View>(R.id.btnPlay).performClick()
    }

    /** A view of LibVLC's overlay (the PlayerView's controller is the same layout). */
    private fun PlayerActivity.vlc(id: Int): View = AppDriver.descendants(window.decorView)
        .first { v -> v.id == id && generateSequence(v.parent) { it.parent }.none { it is PlayerView } }

    @Test fun `J19 zapping from channel 102 plays its neighbour 103 in its category and adds it to the history`() {
        // 103 is removed first, so the history check below can pass only after the zap adds it.
        runBlocking { dao.removeFromHistory(103, "live") }
        home.requireView().findViewById<View>(R.id.tileLive).performClick()
        pick(R.id.playerRecyclerView1, "Sports")
        pick(R.id.playerRecyclerView2, "Stub Sport 1")
        // The first pick previews 102, seen as a stream request to the stub; the second pick of
        // the same row opens the player.
        idleUntil("102 previewed") { stub.requestCount("/live/stubuser/stubpass/102.") > 0 }
        pick(R.id.playerRecyclerView2, "Stub Sport 1")
        val player = AppDriver.player(activity)
        // DPAD_UP moves to the neighbouring channel 103 in the same category.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        idleUntil("103 on LibVLC") { stub.requestCount("/live/stubuser/stubpass/103.") > 0 }
        idleUntil("103 in the history") { runBlocking { dao.getRecentHistory().first() }.any { it.streamId == 103 && it.type == "live" } }
        idleUntil("102's guide loaded") { XStreamApp.instance.sharedHomeViewModel()?.epgData?.value?.get(102) != null }
        // The count is taken before DPAD_DOWN, so any new 102 request proves the zap back.
        val before = stub.requestCount("/live/stubuser/stubpass/102.")
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idleUntil("back on 102") { stub.requestCount("/live/stubuser/stubpass/102.") > before }
        // 102's guide is loaded: the overlay draws it after the zap.
        assertFalse((player.vlc(R.id.tvEpgNextLabel) as TextView).text.startsWith("EPG loading"))
    }

    @Test fun `J20 a movie closed just after a subtitle was added resumes where it was paused, and the next episode follows the first`() {
        // Movies are set to play on LibVLC, and 201's history is removed so the saved position can
        // only come from this run.
        runBlocking { prefs.setVodPlayerEngine("vlc"); dao.removeFromHistory(201, "vod") }
        playMovie("Stub Movie One")
        val first = AppDriver.player(activity)
        idleUntil("the movie on LibVLC") { LibVLCPlayerHolder.isPlaying() }
        // Fast forward must move the position to at least 30 000 ms before the pause.
        first.vlc(R.id.exo_ffwd).performClick()
        assertTrue(LibVLCPlayerHolder.currentTimeMs() >= 30_000L)
        first.vlc(R.id.exo_play_pause).performClick()
        assertFalse(LibVLCPlayerHolder.isPlaying())
        // Its track list is logged a second later, by when the closed movie's player is released.
        assertTrue(LibVLCPlayerHolder.loadExternalSubtitle(File(first.cacheDir, "movie.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n") }))
        // The player is paused, stopped and destroyed by hand right after the subtitle load, which
        // closes it.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(first); callActivityOnStop(first); callActivityOnDestroy(first) }
        var saved = 0L
        // Polls the DAO until 201's position is at least 30 s, and keeps the value for the resume
        // check.
        idleUntil("the saved position") { saved = runBlocking { dao.getSavedPosition(201, "vod") } ?: 0L; saved >= 30_000L }
        play()
        // Playing again must show a dialog whose positive button reads "Resume"; clicking it
        // continues from the saved position.
        idleUntil("the resume prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.run { isShowing && getButton(DialogInterface.BUTTON_POSITIVE).text == "Resume" } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.player(activity)
        idleUntil("the movie resumed at $saved ms") { LibVLCPlayerHolder.currentTimeMs() >= saved }

        home.requireView().findViewById<View>(R.id.tileSeries).performClick()
        pick(R.id.primaryList, "Drama")
        pick(R.id.secondaryList, "Stub Street")
        pick(R.id.trackList, "Stub Street - S01E01")
        AppDriver.player(activity)
        // Advances 60 s of clock per check, so episode 3011 can play to its end and the player
        // then requests 3012.
        idleUntil("episode 3012 after 3011 ends", 60_000) { stub.requestCount("/series/stubuser/stubpass/3012.") > 0 }
    }

    @Test fun `J21 a catch-up seek LibVLC cannot make in place reopens the shifted timeshift URL`() {
        // Catch-up tile, then the channel, then the programme chosen with OK.
        home.requireView().findViewById<View>(R.id.tileCatchup).performClick()
        pick(R.id.rvChannels, "UK: Stub News HD")
        pick(R.id.rv_programs, "Morning Report", ok = true)
        val player = AppDriver.player(activity)
        idleUntil("the programme on LibVLC") { LibVLCPlayerHolder.isPlaying() }
        player.vlc(R.id.exo_ffwd).performClick()
        // +30 s: same start minute, one minute less to the end.
        val shifted = player.intent.getStringExtra("extra_url")!!
            .replace(Regex("/(\\d+)(/[^/]+/101\\.ts)$")) { "/${it.groupValues[1].toInt() - 1}${it.groupValues[2]}" }
        // The stub counts requests by path, so the base URL is removed from the shifted link
        // before counting.
        idleUntil("the shifted URL") { stub.requestCount(shifted.removePrefix(stub.baseUrl())) > 0 }
    }

    @Test fun `J22 speed, aspect ratio, engine switch and sleep timer change the player`() {
        playMovie("Stub Comedy Night")
        val player = AppDriver.player(activity)
        val exo = SharedPlayerHolder.get(player)
        idleUntil("the movie on ExoPlayer") { exo.currentMediaItem != null }
        fun choose(button: Int, row: Int) {
            player.findViewById<View>(button).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, 0)
        }
        // Row 4 of the speed list sets 1.5x.
        choose(R.id.btnSpeed, 4)
        assertEquals(1.5f, exo.playbackParameters.speed)
        // A single click on the aspect button sets zoom mode on the PlayerView.
        player.findViewById<View>(R.id.btnAspectRatio).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.findViewById<PlayerView>(R.id.playerView).resizeMode)
        // Row 1 of this button's list switches the movie from ExoPlayer to LibVLC.
        choose(R.id.btnExternalPlayer, 1)
        idleUntil("the movie on LibVLC") { LibVLCPlayerHolder.isPlaying() }
        // Row 0 of the sleep timer, followed by 15 minutes of looper time, must leave the player
        // finishing.
        choose(R.id.btnSleepTimer, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue(player.isFinishing)
    }
}
