/*
 * Runs at most one LibVLC playback at a time and draws it onto a SurfaceView. play first calls
 * stop to tear down any previous player, then builds a MediaPlayer from a shared LibVLC that is
 * created on first use. It attaches the surface, sets the media with reconnect and subtitle-style
 * options, and installs an event listener that updates isActive and calls the caller's callbacks.
 * Attaching waits until the SurfaceView has a valid surface and a nonzero size, and the video
 * window size and aspect ratio are applied again shortly after attaching. The other controls act
 * on the current mediaPlayer and do nothing, or return defaults, when there is none; stop frees
 * the per-playback player and release also frees the shared LibVLC.
 */
package com.vallador.player.ui.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.vallador.player.XStreamApp
import com.vallador.player.utils.StreamLog
import java.io.File
import java.util.Locale
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * As an object, this state is shared by every caller, so a second play call replaces whatever the
 * first one started.
 */
object LibVLCPlayerHolder {
    /**
     * Shared across plays; created lazily in getLibVLC and freed only by release.
     */
    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The surface the video output is currently bound to, which lets attach skip rebinding and
     * only re-apply the window size.
     */
    private var attachedSurface: SurfaceView? = null

    /**
     * Set true on the Playing event, and false on Stopped, EncounteredError, EndReached and in
     * stop; the track-menu gate reads it.
     */
    @Volatile
    var isActive: Boolean = false
        private set

    @Volatile
    private var playStartedMs: Long = 0L
    @Volatile
    private var firstVideoOutMs: Long = 0L
    @Volatile
    private var currentUrl: String = ""
    @Volatile
    private var lastAudioChangeMs: Long = 0L
    @Volatile
    private var lastBufferLogMs: Long = 0L
    @Volatile
    private var lastVideoSurface: SurfaceView? = null

    /**
     * The callbacks run from the player's event listener: onReady on each Playing event,
     * onVideoReady once per play call, and onError or onEnd when playback fails or finishes.
     */
    fun play(
        context: Context,
        url: String,
        surface: SurfaceView,
        muted: Boolean = false,
        fillWindow: Boolean = false,
        onReady: () -> Unit = {},
        onVideoReady: () -> Unit = {},
        onError: () -> Unit = {},
        onEnd: () -> Unit = {},
    ) {
        // Tearing down first removes the old player's listener, so its events cannot change
        // isActive or call the old callbacks after the fields are reset below.
        stop()
        playStartedMs = SystemClock.elapsedRealtime()
        firstVideoOutMs = 0L
        lastBufferLogMs = 0L
        currentUrl = url
        StreamLog.info("LibVLCPlayer", "play ${urlSummary(url)}")

        val vlc = getLibVLC(context)
        val player = MediaPlayer(vlc)
        // mediaPlayer must be set before attach, because attach returns immediately when there is
        // no player.
        mediaPlayer = player

        // Save volume before muting
        val savedVolume: Int = try { player.volume.coerceAtLeast(0) } catch (_: Exception) { 100 }
        // A muted start keeps the audio silent only until the first video output, where
        // savedVolume is put back.
        if (muted) {
            try { player.volume = 0 } catch (_: Exception) {}
        }

        // Attach SurfaceView before playing
        attach(surface, fillWindow)

        val media = Media(vlc, Uri.parse(url)).apply {
            addOption(":http-reconnect=false")
            // Subtitle styling from persisted preferences.
            try {
                val prefs = XStreamApp.instance.preferencesRepository
                val size = prefs.cachedSubtitleSize
                val color = prefs.cachedSubtitleColor
                val bg = prefs.cachedSubtitleBg
                // Maps the stored preference indexes to option values. For example, size 2 gives
                // 28 and any unlisted size gives 22; color is an RGB int written in decimal, so
                // 0xFFFF00 is sent as 16776960; background 0 is transparent, 2 is opaque and
                // anything else is 128.
                val sizePx = when (size) { 0 -> 16; 2 -> 28; 3 -> 36; else -> 22 }
                val colorArgb = when (color) { 1 -> 0xFFFF00; 2 -> 0x00FF00; 3 -> 0x00FFFF; 4 -> 0xFF00FF; else -> 0xFFFFFF }
                val bgAlpha = when (bg) { 0 -> 0x00; 2 -> 0xFF; else -> 0x80 }
                addOption(":freetype-fontsize=$sizePx")
                addOption(":freetype-color=$colorArgb")
                addOption(":freetype-background-opacity=$bgAlpha")
                addOption(":freetype-background-color=0")
            } catch (_: Exception) {}
        }
        player.media = media
        // Releases this holder's own reference to the media after handing it to the player on the
        // previous line.
        media.release()

        player.setEventListener { event: MediaPlayer.Event ->
            val ms = SystemClock.elapsedRealtime() - playStartedMs
            when (event.type) {
                // This first switch only logs; the second one below changes state.
                MediaPlayer.Event.Opening,
                MediaPlayer.Event.Playing,
                MediaPlayer.Event.EncounteredError,
                MediaPlayer.Event.Stopped,
                MediaPlayer.Event.EndReached,
                MediaPlayer.Event.Vout -> {
                    StreamLog.debug("LibVLCPlayer", "event=${eventName(event.type)} t=${ms}ms active=$isActive pos=${player.position} time=${player.time} len=${player.length}")
                }
                // Throttling example: Buffering events at 0, 400 and 1100 ms log at 0 and 1100,
                // because 400 is not more than 1000 ms after the last log.
                MediaPlayer.Event.Buffering -> {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastBufferLogMs > 1_000L) {
                        lastBufferLogMs = now
                        StreamLog.debug("LibVLCPlayer", "event=${eventName(event.type)} t=${ms}ms active=$isActive pos=${player.position} time=${player.time} len=${player.length}")
                    }
                }
            }
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    isActive = true
                    StreamLog.info("LibVLCPlayer", "playing after ${ms}ms")
                    onReady()
                }
                MediaPlayer.Event.Vout -> {
                    // Vout can fire more than once. Only the first one restores the volume and
                    // calls onVideoReady, until stop resets firstVideoOutMs.
                    if (firstVideoOutMs == 0L) {
                        firstVideoOutMs = SystemClock.elapsedRealtime()
                        // Restore volume on first video output
                        if (muted) {
                            try { player.volume = savedVolume } catch (_: Exception) {}
                        }
                        StreamLog.info("LibVLCPlayer", "video output ready after ${ms}ms")
                        onVideoReady()
                    }
                }
                MediaPlayer.Event.Paused -> {}
                // Stopped only clears isActive; unlike errors and end of media, it calls no
                // callback.
                MediaPlayer.Event.Stopped -> {
                    isActive = false
                    StreamLog.debug("LibVLCPlayer", "stopped after ${ms}ms")
                }
                MediaPlayer.Event.EncounteredError -> {
                    isActive = false
                    StreamLog.error("LibVLCPlayer", "playback error after ${ms}ms url=${StreamLog.maskUrl(currentUrl)}")
                    onError()
                }
                MediaPlayer.Event.EndReached -> {
                    isActive = false
                    StreamLog.info("LibVLCPlayer", "end reached after ${ms}ms")
                    onEnd()
                }
            }
        }
        player.play()
    }

    /**
     * There are three paths. If this surface is already bound and ready, only the window is
     * re-applied. If a ready surface is new, the bind is posted. If the surface is not ready, a
     * holder callback binds it once it becomes ready, and a check 250 ms later also binds it if it
     * is ready by then.
     */
    fun attach(surface: SurfaceView, fillWindow: Boolean = false) {
        val player = mediaPlayer ?: return
        if (attachedSurface === surface && isSurfaceReady(surface)) {
            forceFullscreenVideo(player, surface, fillWindow)
            return
        }
        if (isSurfaceReady(surface)) {
            surface.post { doAttach(surface, fillWindow) }
            return
        }
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            // Makes the callback start at most one bind, even though both surfaceCreated and
            // surfaceChanged call maybeAttach.
            private var fired = false
            override fun surfaceCreated(holder: SurfaceHolder) { surface.post { maybeAttach() } }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { surface.post { maybeAttach() } }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try { surface.holder.removeCallback(this) } catch (_: Exception) {}
            }
            private fun maybeAttach() {
                if (!fired && isSurfaceReady(surface)) {
                    fired = true
                    try { surface.holder.removeCallback(this) } catch (_: Exception) {}
                    surface.post { doAttach(surface, fillWindow) }
                }
            }
        })
        // Covers the case where the surface becomes ready without a callback reaching maybeAttach;
        // doAttach unbinds first, so binding twice only rebinds.
        surface.postDelayed({
            if (isSurfaceReady(surface)) doAttach(surface, fillWindow)
        }, 250)
    }

    /**
     * Runs from posted work, so the player may have been stopped, or the view resized to zero, in
     * the meantime; both cases return without binding.
     */
    private fun doAttach(surface: SurfaceView, fillWindow: Boolean) {
        val player = mediaPlayer ?: return
        if (!isSurfaceReady(surface)) {
            val valid = surface.holder.surface?.isValid
            StreamLog.debug("LibVLCPlayer", "attach skipped: surface not ready valid=$valid size=${surface.width}x${surface.height}")
            return
        }
        try {
            val vout = player.vlcVout
            // Clears any earlier binding before pointing the output at this surface; a failure is
            // ignored because nothing may be bound yet.
            try { vout.detachViews() } catch (_: Exception) {}
            surface.visibility = View.VISIBLE
            surface.keepScreenOn = true
            vout.setVideoView(surface)
            vout.attachViews()
            attachedSurface = surface

            // Force the video into a full-screen output window, and again
            // after short delays once the SurfaceView has settled.
            forceFullscreenVideo(player, surface, fillWindow)
            surface.postDelayed({ forceFullscreenVideo(player, surface, fillWindow) }, 120)
            surface.postDelayed({ forceFullscreenVideo(player, surface, fillWindow) }, 400)

            StreamLog.debug("LibVLCPlayer", "attached to SurfaceView ${surface.width}x${surface.height} valid=${surface.holder.surface?.isValid}")
        } catch (e: Exception) {
            StreamLog.error("LibVLCPlayer", "attach failed", e)
        }
    }

    /**
     * A valid surface on a view laid out at 0x0 still counts as not ready, since the video window
     * size is taken from the view.
     */
    private fun isSurfaceReady(view: SurfaceView): Boolean {
        val surface = view.holder.surface
        return surface != null && surface.isValid && view.width > 0 && view.height > 0
    }

    /**
     * Used only for log text; any unlisted event code is shown as "Event" followed by its number.
     */
    private fun eventName(type: Int): String = when (type) {
        MediaPlayer.Event.Opening -> "Opening"
        MediaPlayer.Event.Buffering -> "Buffering"
        MediaPlayer.Event.Playing -> "Playing"
        MediaPlayer.Event.Paused -> "Paused"
        MediaPlayer.Event.Stopped -> "Stopped"
        MediaPlayer.Event.EndReached -> "EndReached"
        MediaPlayer.Event.EncounteredError -> "EncounteredError"
        MediaPlayer.Event.Vout -> "Vout"
        MediaPlayer.Event.ESAdded -> "ESAdded"
        MediaPlayer.Event.ESDeleted -> "ESDeleted"
        MediaPlayer.Event.ESSelected -> "ESSelected"
        MediaPlayer.Event.TimeChanged -> "TimeChanged"
        MediaPlayer.Event.PositionChanged -> "PositionChanged"
        MediaPlayer.Event.SeekableChanged -> "SeekableChanged"
        MediaPlayer.Event.PausableChanged -> "PausableChanged"
        else -> "Event$type"
    }

    /**
     * Posted to the view so that width and height are read after layout. A zero dimension falls
     * back to the display size. For example, a 1920x1080 view with fillWindow set uses the aspect
     * ratio "1920:1080"; otherwise the aspect ratio is null.
     */
    private fun forceFullscreenVideo(player: MediaPlayer, view: SurfaceView, fillWindow: Boolean = false) {
        lastVideoSurface = view
        view.post {
            val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
            val height = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
            try {
                val vout = player.vlcVout
                vout.setWindowSize(width, height)
                // scale=0 lets LibVLC auto-fit; aspectRatio controls letterbox style.
                player.scale = 0f
                if (fillWindow) {
                    // Stretch video to the window's aspect ratio (zoom to fill).
                    player.aspectRatio = "${width}:${height}"
                } else {
                    // null = use the source's own aspect ratio with auto-fit.
                    player.aspectRatio = null
                }
                StreamLog.debug("LibVLCPlayer", "video window set to ${width}x${height} fill=$fillWindow")
            } catch (e: Exception) {
                StreamLog.error("LibVLCPlayer", "video window resize failed", e)
            }
        }
    }

    /**
     * Checks, then locks on this object and checks again, so concurrent first calls build only one
     * LibVLC. It uses the application context so the shared instance does not keep a caller's
     * Context, and sets network and live caching to 2000 ms.
     */
    private fun getLibVLC(context: Context): LibVLC {
        return libVLC ?: synchronized(this) {
            libVLC ?: LibVLC(
                context.applicationContext,
                arrayListOf("--network-caching=2000", "--live-caching=2000")
            ).also { libVLC = it }
        }
    }

    /**
     * These wrappers swallow exceptions and return false or 0 when no player exists or the call
     * throws.
     */
    fun setRate(rate: Float) { try { mediaPlayer?.setRate(rate) } catch (_: Exception) {} }
    /**
     * Unmuting always sets volume 100, not the volume saved in play.
     */
    fun setMuted(muted: Boolean) { try { mediaPlayer?.volume = if (muted) 0 else 100 } catch (_: Exception) {} }
    fun isPlaying(): Boolean = try { mediaPlayer?.isPlaying == true } catch (_: Exception) { false }
    fun lengthMs(): Long = try { mediaPlayer?.length ?: 0L } catch (_: Exception) { 0L }
    fun currentTimeMs(): Long = try { mediaPlayer?.time ?: 0L } catch (_: Exception) { 0L }
    /**
     * The total length comes from the player, or else from durationHint, or else is unknown (0).
     * The target is clamped to that total, or only to at least 0 when the total is unknown. Time
     * is set first; when the total is known, position is also set as a ratio capped at 0.999. For
     * example, 90000 ms with a 60000 ms total gives target 60000, a ratio of 1.0 and then 0.999.
     * Setter failures are swallowed, so the result is still true.
     */
    fun seekToMsSmart(ms: Long, durationHint: Long = 0L): Boolean {
        val player = mediaPlayer ?: return false
        return try {
            val vlcLen = try { player.length } catch (_: Exception) { 0L }
            val total = when {
                vlcLen > 0L -> vlcLen
                durationHint > 0L -> durationHint
                else -> 0L
            }
            val target = if (total > 0L) ms.coerceIn(0L, total) else ms.coerceAtLeast(0L)
            try { player.time = target } catch (_: Exception) {}
            if (total <= 0L) return true
            val ratio = (target.toFloat() / total.toFloat()).coerceIn(0f, 0.999f)
            try { player.position = ratio } catch (_: Exception) {}
            true
        } catch (e: Exception) {
            StreamLog.warn("LibVLCPlayer", "seekToMsSmart failed: ${e.message ?: "unknown error"}")
            false
        }
    }
    fun isSeekable(): Boolean = try { mediaPlayer?.isSeekable == true } catch (_: Exception) { false }
    fun playPauseToggle() { try { mediaPlayer?.let { if (it.isPlaying) it.pause() else it.play() } } catch (_: Exception) {} }

    /**
     * Seeks by time only, clamped to the player's length when known; it returns false if setTime
     * throws.
     */
    fun seekToMs(ms: Long): Boolean {
        val player = mediaPlayer ?: return false
        return try {
            val len = try { player.length } catch (_: Exception) { 0L }
            val target = if (len > 0L) ms.coerceIn(0L, len) else ms.coerceAtLeast(0L)
            player.setTime(target)
            true
        } catch (e: Exception) {
            StreamLog.warn("LibVLCPlayer", "seekToMs failed: ${e.message ?: "unknown error"}")
            false
        }
    }

    /**
     * Each entry pairs a track id with its name; a blank or missing name becomes "Track <id>". It
     * returns an empty list when there is no player or no track list, and logs on every call.
     */
    fun getAudioTracks(): List<Pair<Int, String>> {
        val player = mediaPlayer ?: return emptyList()
        val descriptions = player.getAudioTracks() ?: return emptyList()
        val tracks = descriptions.map {
            Pair(it.id, it.name?.takeIf(String::isNotBlank) ?: "Track ${it.id}")
        }
        StreamLog.info("LibVLCPlayer", "audioTracks current=${player.audioTrack} count=${tracks.size} tracks=${tracks.joinToString { t -> "${t.first}:${t.second}" }}")
        return tracks
    }

    /**
     * Same as getAudioTracks, but an unnamed id -1 is labelled "Off" and other unnamed ids
     * "Subtitle <id>".
     */
    fun getSubtitleTracks(): List<Pair<Int, String>> {
        val player = mediaPlayer ?: return emptyList()
        val descriptions = player.getSpuTracks() ?: return emptyList()
        val tracks = descriptions.map {
            Pair(it.id, it.name?.takeIf(String::isNotBlank) ?: if (it.id == -1) "Off" else "Subtitle ${it.id}")
        }
        StreamLog.info("LibVLCPlayer", "subtitleTracks current=${player.spuTrack} count=${tracks.size} tracks=${tracks.joinToString { t -> "${t.first}:${t.second}" }}")
        return tracks
    }

    /**
     * -1 is returned when there is no player.
     */
    fun currentAudioTrack(): Int = mediaPlayer?.audioTrack ?: -1
    fun currentSubtitleTrack(): Int = mediaPlayer?.spuTrack ?: -1

    /**
     * Requires active playback, a first video output, and at least 8 s since then. For example,
     * with the first video at 10000 ms, a call at 17999 gives false and one at 18000 gives true.
     */
    fun isTrackMenuReady(): Boolean {
        val firstVideoAt = firstVideoOutMs
        return isActive && firstVideoAt > 0L && SystemClock.elapsedRealtime() - firstVideoAt >= 8_000L
    }

    /**
     * Checks the same conditions in the same order as isTrackMenuReady; the last message covers
     * the 8 s wait after video appears.
     */
    fun trackMenuNotReadyReason(): String = when {
        !isActive -> "Wait until the stream starts"
        firstVideoOutMs == 0L -> "Wait until video appears before opening audio/subtitles"
        else -> "Wait a few seconds before changing audio/subtitles"
    }

    /**
     * Ignores the call before the track menu is ready and when the track is already selected. It
     * also ignores calls within 1.5 s of the last accepted change, and that time is recorded even
     * if the change then fails.
     */
    fun setAudioTrack(track: Int) {
        val player = mediaPlayer ?: return
        if (!isTrackMenuReady()) {
            StreamLog.warn("LibVLCPlayer", "ignored early audio track change: ${trackMenuNotReadyReason()}")
            return
        }
        if (player.audioTrack == track) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastAudioChangeMs < 1_500L) {
            StreamLog.warn("LibVLCPlayer", "ignored rapid duplicate audio track change")
            return
        }
        lastAudioChangeMs = now
        try {
            val before = player.audioTrack
            StreamLog.warn("LibVLCPlayer", "audio track change requested before=$before after=$track")
            player.setAudioTrack(track)
            StreamLog.info("LibVLCPlayer", "audio track set to $track now=${player.audioTrack}")
        } catch (e: Exception) {
            StreamLog.error("LibVLCPlayer", "audio track change failed", e)
        }
    }

    /**
     * Gated like audio changes, but it has no same-track check and no debounce.
     */
    fun setSubtitleTrack(track: Int) {
        val player = mediaPlayer ?: return
        if (!isTrackMenuReady()) {
            StreamLog.warn("LibVLCPlayer", "ignored early subtitle change: ${trackMenuNotReadyReason()}")
            return
        }
        try {
            player.setSpuTrack(track)
            StreamLog.info("LibVLCPlayer", "subtitle track set to $track")
        } catch (e: Exception) {
            StreamLog.error("LibVLCPlayer", "subtitle track change failed", e)
        }
    }

    /**
     * Builds a file URI from the absolute path and adds it as a subtitle slave; the last argument
     * to addSlave asks the player to select it. It returns false when there is no player or the
     * call throws.
     */
    fun loadExternalSubtitle(subtitleFile: File): Boolean {
        val player = mediaPlayer ?: return false
        return try {
            val path = "file://${subtitleFile.absolutePath}"
            StreamLog.info("LibVLCPlayer", "loading external subtitle: $path size=${subtitleFile.length()}")

            // Slave type 0 is a subtitle slave.
            val added = player.addSlave(
                0,
                path,
                true
            )
            StreamLog.info("LibVLCPlayer", "external subtitle addSlave=$added: ${subtitleFile.name}")

            if (added) {
                // Track list is logged a second later, after the added subtitle has had time to
                // appear, unless the player was stopped and released meanwhile.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (mediaPlayer !== player) return@postDelayed
                    val tracksAfter = getSubtitleTracks()
                    StreamLog.info("LibVLCPlayer", "after addSlave: spuTrack=${player.spuTrack} spuTracks=${tracksAfter.size}")
                }, 1000L)
            }
            added
        } catch (e: Exception) {
            StreamLog.error("LibVLCPlayer", "external subtitle error", e)
            false
        }
    }

    /**
     * Logs the scheme, host, first path segment and lowercase extension of the last segment, next
     * to the masked URL. For example, a last segment "Clip.MKV" gives ext=mkv, and a segment
     * without a dot gives an empty ext. If parsing fails, only the masked URL is used.
     */
    private fun urlSummary(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host
            val path = uri.lastPathSegment.orEmpty().lowercase(Locale.US)
            val ext = path.substringAfterLast('.', "")
            "scheme=${uri.scheme} host=$host path0=${uri.pathSegments.getOrNull(0)} ext=$ext safe=${StreamLog.maskUrl(url)}"
        } catch (_: Exception) {
            "safe=${StreamLog.maskUrl(url)}"
        }
    }

    /**
     * Only unbinds the video output and leaves the player running; a later attach binds it again.
     */
    fun detach() {
        try {
            mediaPlayer?.vlcVout?.detachViews()
            attachedSurface = null
            StreamLog.debug("LibVLCPlayer", "detached from SurfaceView")
        } catch (_: Exception) {}
    }

    /**
     * The fields are cleared before the player is torn down, so posted attach work sees no player.
     * The listener is removed before stop so the old listener does not receive the Stopped event.
     * It does nothing harmful when no player exists, and it keeps currentUrl and playStartedMs so
     * the log names the last playback.
     */
    fun stop() {
        val player = mediaPlayer
        mediaPlayer = null
        attachedSurface = null
        lastVideoSurface = null
        firstVideoOutMs = 0L
        lastBufferLogMs = 0L
        isActive = false
        try { player?.setEventListener(null) } catch (_: Exception) {}
        try { player?.vlcVout?.detachViews() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        // Reports 0 when play has never run.
        val elapsed = if (playStartedMs > 0L) SystemClock.elapsedRealtime() - playStartedMs else 0L
        StreamLog.debug("LibVLCPlayer", "stopped and released after ${elapsed}ms url=${StreamLog.maskUrl(currentUrl)}")
    }

    /**
     * After this call, the next play creates a new LibVLC through getLibVLC.
     */
    fun release() {
        stop()
        try { libVLC?.release() } catch (_: Exception) {}
        libVLC = null
        StreamLog.info("LibVLCPlayer", "fully released")
    }
}
