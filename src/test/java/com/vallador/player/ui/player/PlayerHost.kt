package com.vallador.player.ui.player

import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.ViewModelProvider
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.PlaybackItem
import com.vallador.player.ui.ActivationRequiredActivity
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.MainActivity
import com.vallador.player.ui.login.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import stubs.xtream.XtreamStub

/**
 * The app behind its licence gate (the stand-in refuses, so MainActivity opens the activation screen),
 * with a session on the Xtream stub; the player is started with the intent MainActivity's
 * observePlaybackRequests builds from HomeViewModel's playback item.
 */
class PlayerHost(val stub: XtreamStub) {
    val prefs get() = XStreamApp.instance.preferencesRepository
    lateinit var main: MainActivity
    lateinit var vm: HomeViewModel

    fun start(): PlayerHost {
        // A PlayerView left attached to the shared player by a test run without [ReadySurfaceView]
        // cannot be detached under it (its SurfaceView has the other shadow): it is dropped unseen.
        SharedPlayerHolder::class.java.getDeclaredField("attachedView").apply { isAccessible = true }.set(null, null)
        runBlocking { prefs.saveSession(stub.baseUrl(), stub.username(), stub.password(), "xtream") }
        AppDriver.useLicenceStub()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var gate: String? = null
        idleUntil("the licence gate") { gate = shadowOf(main).nextStartedActivity?.component?.className; gate != null }
        assertEquals(ActivationRequiredActivity::class.java.name, gate)
        vm = ViewModelProvider(main)[HomeViewModel::class.java]
        vm.init()
        idleUntil("the catalogue") { vm.loadingState.value == HomeViewModel.LoadingState.Done }
        return this
    }

    /** The playback item HomeViewModel emits, as observePlaybackRequests turns it into an intent. */
    fun playerIntent(): Intent {
        var item: PlaybackItem? = null
        idleUntil("a playback request") { item = vm.playbackItem.value; item != null }
        vm.clearPlayback()
        return playerIntent(item!!)
    }

    private fun playerIntent(item: PlaybackItem) = Intent(main, PlayerActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("extra_title", item.title)
        putExtra("extra_url", item.url)
        putExtra("extra_type", if (item.description.contains("Catchup", ignoreCase = true)) "catchup" else item.type.name)
        putExtra("extra_poster", item.posterUrl)
        putExtra("extra_stream_id", item.streamId)
        putExtra("extra_resume_pos", item.resumePosition)
        putExtra("extra_next_title", item.nextTitle)
        putExtra("extra_next_url", item.nextUrl)
        putStringArrayListExtra("extra_queue_urls", item.queueUrls)
        putStringArrayListExtra("extra_queue_titles", item.queueTitles)
        putExtra("extra_queue_index", item.queueIndex)
        putExtra("extra_event_start", item.eventStartTimestamp)
        putExtra("extra_event_stop", item.eventStopTimestamp)
    }

    fun stop() {
        runBlocking { prefs.clearSession() }
        stub.stop()
    }

    companion object {
        /** Steps the main looper and its clock (ExoPlayer and the LibVLC stand-in run on it) until [done]. */
        fun idleUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) =
            com.vallador.player.ui.login.idleUntil(what, timeoutMs, done = done)
    }
}

/**
 * A SurfaceView whose holder has a surface, as on a device once the view is on screen (Robolectric's
 * own holder has none, so the player would wait for LibVLC's surface for ever). [ready] holds it back.
 */
@Implements(SurfaceView::class)
class ReadySurfaceView : ShadowSurfaceView() {
    private val validSurface by lazy { Surface(SurfaceTexture(0)) }

    @Implementation
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface? = if (ready) validSurface else null
        override fun getSurfaceFrame() = Rect(0, 0, 1280, 720)
    }

    companion object {
        @JvmStatic var ready = true
    }
}
