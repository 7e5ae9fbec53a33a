package com.vallador.player.ui.player

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import com.vallador.player.utils.StreamLog
import app.ui.binding.PlayerBinding
import kotlinx.coroutines.Job

class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: PlayerBinding

    val trackDialogs by lazy { TrackDialogPresenter(this) }

    // ── Intent extras ───────────────────────────────────────────────────────
    private var playbackUrl   = ""
    private var playbackTitle = ""
    private var playbackPoster = ""
    private var streamType    = ""
    private var streamId      = 0
    var resumePosition = 0L
    private var nextItemTitle = ""
    private var nextItemUrl   = ""
    private var queueUrls: ArrayList<String> = arrayListOf()
    private var queueTitles: ArrayList<String> = arrayListOf()
    private var queueIndex = -1
    private var lastMediaType = ""
    private var preferredPlayerEngine = "auto"

    private var usingSharedPlayer  = false
    var usingLibVLC = false
    var hasReachedReady = false        // true once STATE_READY fires
    private var loadingStartMs = 0L
    private var catchupEventStartTs  = 0L
    var isVlcCatchupRebaseSeeking  = false
    private var vlcCatchupRebaseOffsetMs = 0L
    private var catchupEventStopTs   = 0L
    private var catchupTimeBar: DefaultTimeBar? = null
    private var liveEpgJob: Job? = null

    // ── UI ──────────────────────────────────────────────────────────────────
    private var libVLCSurface: SurfaceView? = null
    private var libVLCControlsOverlay: View? = null
    private var playPauseView: View? = null
    private var timeBarView: View? = null
    private var btnRewind: ImageButton? = null
    private var btnForward: ImageButton? = null
    private var btnBack: ImageButton? = null
    private var btnPrevItem: ImageButton? = null
    private var btnNextItem: ImageButton? = null
    private lateinit var btnAudioTrack: ImageButton
    private lateinit var btnSubtitle: ImageButton
    private lateinit var btnAspectRatio: ImageButton
    private lateinit var btnExternalPlayer: ImageButton
    private var btnSleepTimer: ImageButton? = null
    private var retryCount = 0
    private var tvTitle: TextView? = null
    private var tvResolutionInfo: TextView? = null
    private var tvPositionLabel: TextView? = null
    private var tvDurationLabel: TextView? = null
    private var tvEpgNowLabel: TextView? = null
    private var tvEpgNextLabel: TextView? = null
    private var ivChannelLogo: ImageView? = null
    private lateinit var tvLiveHint: TextView
    private var sleepMinutesRemaining = 0
    private var btnSpeed: ImageButton? = null
    private var btnPip: ImageButton? = null
    private var liveActionsExpanded = false
    private var currentAspectIndex = 0
    private var retryRunnable: Runnable? = null

    private val sleepHandler = Handler(Looper.getMainLooper())
    private var sleepRunnable: Runnable? = null

    private val speedOptions = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * Index 2 of speedOptions is 1.0f.
     */
    private var currentSpeedIndex = 2  // default 1.0×

    // ── Catchup prev/next button refresh retry ────────────────────────────
    private val catchupButtonHandler = Handler(Looper.getMainLooper())
    private var catchupButtonRefreshTicks = 0
    /**
     * Re-applies the catchup prev/next enabled state on a 200 ms repeat while
     * catchupButtonRefreshTicks stays positive. With 12 ticks it runs once at once and 11 more
     * times, ending about 2.2 s later. It stops early once the stream is no longer catchup.
     */
    private val catchupButtonRefreshRunnable = object : Runnable {
        override fun run() {
            if (!streamType.equals("catchup", ignoreCase = true)) return
            forceCatchupPrevNextButtonsEnabled()
            catchupButtonRefreshTicks -= 1
            if (catchupButtonRefreshTicks > 0) {
                catchupButtonHandler.postDelayed(this, 200L)
            }
        }
    }

    // ── Error / Retry handling ──────────────────────────────────────────────
    private val retryHandler = Handler(Looper.getMainLooper())
    private var isHandlingError = false

    companion object {
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_BASE_MS = 2_000L

        const val EXTRA_URL          = "extra_url"
        const val EXTRA_TITLE        = "extra_title"
        const val EXTRA_POSTER       = "extra_poster"
        const val EXTRA_TYPE         = "extra_type"
        const val EXTRA_STREAM_ID    = "extra_stream_id"
        const val EXTRA_RESUME_POS   = "extra_resume_pos"
        const val EXTRA_NEXT_TITLE   = "extra_next_title"
        const val EXTRA_NEXT_URL     = "extra_next_url"
        const val EXTRA_QUEUE_URLS   = "extra_queue_urls"
        const val EXTRA_QUEUE_TITLES = "extra_queue_titles"
        const val EXTRA_QUEUE_INDEX  = "extra_queue_index"
        const val EXTRA_EVENT_START  = "extra_event_start"
        const val EXTRA_EVENT_STOP   = "extra_event_stop"
        const val EXTRA_USE_SHARED   = "extra_use_shared"

        /**
         * This lives in the companion object, so it is shared by every PlayerActivity instance and
         * lasts as long as the process.
         */
        private val libVLCPreferred = mutableSetOf<Int>()
    }

    // ── Aspect ratio cycling ────────────────────────────────────────────────
    private val aspectRatioModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,        // FIT
        AspectRatioFrameLayout.RESIZE_MODE_FILL,       // FILL
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, // 16:9
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, // 4:3
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,       // ZOOM
    )
    private val aspectRatioLabels = listOf("Fit", "Fill", "16:9", "4:3", "Zoom")

    private val zapDebounceHandler = Handler(Looper.getMainLooper())
    private var zapDebounceRunnable: Runnable? = null
    private val ZAP_DEBOUNCE_MS = 80L

    /**
     * All handlers use the main looper because their runnables touch views. The runnables below
     * read binding, so they must not run before it is assigned.
     */
    private val liveOverlayHandler = Handler(Looper.getMainLooper())
    private val LIVE_OVERLAY_TIMEOUT_MS = 4500L
    private val hideLiveOverlayRunnable = Runnable {
        binding.llTopInfo.visibility = View.GONE
        binding.llProgramInfo.visibility = View.GONE
    }

    // ── Buffer timeout fallback ──────────────────────────────────────────────
    private var bufferTimeoutRunnable: Runnable? = null
    private val bufferTimeoutHandler = Handler(Looper.getMainLooper())
    private val BUFFER_TIMEOUT_MS = 12_000L
    private var FIRST_BUFFER_GUARD_MS = 0L
    private var firstBufferGuardRunnable: Runnable? = null

    // ── VLC initial start timeout ────────────────────────────────────────────
    private val VLC_START_TIMEOUT_MS = 15_000L
    private var vlcStartTimeoutRunnable: Runnable? = null
    private val vlcStartTimeoutHandler = Handler(Looper.getMainLooper())

    // ── Loading tick (250 ms) ────────────────────────────────────────────────
    private val LOADING_TICK_MS = 250L
    private var loadingTickRunnable: Runnable? = null
    private val loadingTickHandler = Handler(Looper.getMainLooper())

    /**
     * A value of -1 means no VLC seek is pending.
     */
    private var pendingVlcSeekTargetMs: Long = -1L
    private var pendingVlcSeekFromMs   : Long = -1L
    private val vlcHideHandler = Handler(Looper.getMainLooper())
    private val vlcHideRunnable = Runnable {
        libVLCControlsOverlay?.visibility = View.GONE
        libVLCSurface?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val catchupProgressHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the catchup progress UI every 500 ms. It keeps reposting itself until the stream
     * type is no longer catchup.
     */
    private val catchupProgressRunnable = object : Runnable {
        override fun run() {
            if (!streamType.equals("catchup", ignoreCase = true)) return
            updateCatchupProgressUi()
            catchupProgressHandler.postDelayed(this, 500L)
        }
    }

    /**
     * Run [action] exactly once, as soon as [view]'s holder has a valid surface with a
     * non-zero size.
     */
    private fun attachVlcWhenSurfaceReady(view: SurfaceView, action: () -> Unit) {
        var fired = false
        var callback: SurfaceHolder.Callback? = null

        // A valid surface alone is not enough, because the view may not be laid out yet. Both
        // dimensions must be non-zero.
        fun ready(): Boolean =
            view.holder.surface?.isValid == true && view.width > 0 && view.height > 0

        fun fireOnce() {
            if (fired || !ready()) return
            fired = true
            // When the surface was ready on entry, callback is still null and nothing is removed.
            callback?.let { try { view.holder.removeCallback(it) } catch (_: Exception) {} }
            // Run the action on the next frame.
            view.post { action() }
        }

        if (ready()) {
            fireOnce()
            return
        }
        callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                fireOnce()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                fireOnce()
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        }
        // The callback is registered only when the surface was not ready up front, so it is only
        // added when it is needed.
        view.holder.addCallback(callback)
        // Fallback checks in case no surface callback arrives.
        view.postDelayed({ fireOnce() }, 250L)
        view.postDelayed({ fireOnce() }, 600L)
    }

    private val uiListener = object : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> {
                    StreamLog.debug("ExoPlayer", "STATE_IDLE")
                }
                Player.STATE_BUFFERING -> {
                    StreamLog.debug("ExoPlayer", "STATE_BUFFERING (hasReachedReady=$hasReachedReady)")
                    binding.progressBuffer.visibility = View.VISIBLE
                    binding.errorOverlay.visibility = View.GONE
                    // The loading tick only covers the first load. Rebuffering after STATE_READY
                    // shows just the spinner.
                    if (!hasReachedReady) startLoadingTick()
                }
                Player.STATE_READY -> {
                    StreamLog.info("ExoPlayer", "STATE_READY (first frame ready)")
                    binding.progressBuffer.visibility = View.GONE
                    binding.errorOverlay.visibility = View.GONE
                    showLiveOverlayTemporarily()
                    cancelBufferTimeout()
                    cancelLoadingTick()
                    // Reaching READY clears the retry count and the error flag, so a later failure
                    // starts again with the full MAX_RETRIES budget.
                    retryCount = 0
                    isHandlingError = false
                    hasReachedReady = true
                    applyCatchupPrevNextButtonState()
                    startCatchupProgressTicker()
                }
                Player.STATE_ENDED -> {
                    StreamLog.info("ExoPlayer", "STATE_ENDED")
                    binding.progressBuffer.visibility = View.GONE
                    cancelLoadingTick()
                    // With no next item the player stays ended and no queue advance happens.
                    if (nextItemUrl.isNotBlank()) playNextVodLikeItem()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            StreamLog.logPlaybackError("ExoPlayer", error)
            // The buffer timeout is cancelled before error handling so the timeout cannot start a
            // second recovery for the same failure.
            cancelBufferTimeout()
            handlePlaybackError(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            StreamLog.debug("ExoPlayer", "tracks changed: ${tracks.groups.size} groups")
            trackDialogs.updateTrackButtonVisibility(
                tracks = tracks,
                streamType = streamType,
                btnAudioTrack = btnAudioTrack,
                btnSubtitle = btnSubtitle,
                callback = { applyLiveActionButtonVisibility() }
            )
        }
    }

    private fun applyCatchupPrevNextButtonState() {
        if (!streamType.equals("catchup", ignoreCase = true)) return
        forceCatchupPrevNextButtonsEnabled()
        // Re-apply the enabled state in a short burst.
        catchupButtonHandler.removeCallbacks(catchupButtonRefreshRunnable)
        catchupButtonRefreshTicks = 12
        catchupButtonHandler.post(catchupButtonRefreshRunnable)
    }

    private val hideAspectLabel = Runnable {
        binding.tvAspectLabel.visibility = View.GONE
    }

    fun applyLiveActionButtonVisibility() {
        // This can be called from onTracksChanged before the views are bound. Only btnAspectRatio
        // is checked, so the other lateinit buttons must be assigned no later than it.
        if (!::btnAspectRatio.isInitialized) return
        val isLive = streamType.equals("live", ignoreCase = true)
        // For non-live streams this method changes nothing.
        if (isLive) {
            val visibility = if (liveActionsExpanded) View.VISIBLE else View.GONE
            btnAudioTrack.visibility = visibility
            btnSubtitle.visibility = visibility
            btnAspectRatio.visibility = visibility
            btnExternalPlayer.visibility = visibility
            btnSleepTimer?.visibility = visibility
            btnSpeed?.visibility = View.GONE
            // PiP: only in expanded + API 26+ + non-TV
            btnPip?.visibility = if (liveActionsExpanded && Build.VERSION.SDK_INT >= 26 &&
                !packageManager.hasSystemFeature("android.software.leanback")) View.VISIBLE
                else View.GONE
            if (::tvLiveHint.isInitialized) {
                tvLiveHint.text = if (liveActionsExpanded) "Press OK to hide controls" else "Press OK for controls →"
            }
        }
    }

}
