/*
 * Runs one full-screen playback session for live channels, catch-up events, movies and series, and
 * for each stream picks either a shared Media3 ExoPlayer or LibVLC. Intent extras fill the session
 * fields in onCreate or onNewIntent. launchPlaybackWithPreferredEngine then reads the engine
 * preference, and initPlayer either attaches the shared player or hands off to the LibVLC path
 * through switchToLibVLC and playCurrentWithLibVLC. Player callbacks, main-thread Handler timers
 * and key handlers all read and write the same fields, so a zap, queue step or catch-up navigation
 * rewrites playbackUrl, streamId and the timestamps before calling initPlayer again. Errors go
 * through handlePlaybackError, which retries with backoff only for retryable non-live errors and
 * otherwise stops. bindControlViews must run before anything touches the lateinit button and label
 * fields, and it runs again whenever the controls move between the Media3 controller and the
 * LibVLC overlay.
 */
package com.vallador.player.ui.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.R
import androidx.media3.ui.TimeBar
import com.bumptech.glide.Glide
import com.vallador.player.R as AppR
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.utils.CommonUtils
import com.vallador.player.utils.StreamLog
import com.vallador.player.utils.setupLongPressTouch
import com.vallador.player.utils.showToast
import app.ui.binding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Screen that plays live, catch-up, VOD and series streams. */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    // ── ViewBinding ───────────────────────────────────────────────────────────
    internal lateinit var binding: ActivityPlayerBinding

    // ── Track selection dialogs ───────────────────────────────────────────────
    val trackDialogs by lazy { TrackDialogPresenter(this) }

    // ── Intent extras ───────────────────────────────────────────────────────
    internal var playbackUrl: String = ""
    internal var playbackTitle: String = ""
    private var playbackPoster = ""
    /**
     * Compared case-insensitively against "live", "catchup", "vod" and "series" throughout; any
     * other value, including the empty default, takes the non-live paths such as the VOD seek
     * keys.
     */
    internal var streamType: String = ""
    /**
     * Zero or less means unknown: savePlaybackPosition then saves nothing and startLiveEpgOverlay
     * loads no EPG. It is also the key into the per-stream LibVLC preference set.
     */
    internal var streamId = 0
    /**
     * Milliseconds handed to SharedPlayerHolder.play by initPlayer. It is overwritten with the
     * current player position before a retry or an engine switch, and reset to 0 when another item
     * starts.
     */
    var resumePosition = 0L
    // Queue support
    private var nextItemTitle = ""
    /**
     * Blank means there is no next item: STATE_ENDED then does not auto-advance, and
     * playNextVodLikeItem only shows a toast.
     */
    internal var nextItemUrl = ""
    /**
     * Parallel to queueTitles; syncNextFromQueue reads the entry after queueIndex to fill
     * nextItemUrl and nextItemTitle.
     */
    private var queueUrls: ArrayList<String> = arrayListOf()
    private var queueTitles: ArrayList<String> = arrayListOf()
    /**
     * Index in queueUrls of the item now playing; -1, the default when the extra is missing, turns
     * queue handling off.
     */
    private var queueIndex = -1
    /** Last MediaItem type detected from playback URL extension. */
    private var lastMediaType = ""
    // ── Player engine preference ──────────────────────────────────────────────
    private var preferredPlayerEngine = "auto"

    /**
     * Set from EXTRA_USE_SHARED. When true for a live stream, the preview's playback is taken over
     * instead of restarted, and onPause and onDestroy leave the shared Media3 playback running.
     */
    private var usingSharedPlayer  = false
    /** True when the currently-playing stream is via LibVLC rather than Media3. */
    var usingLibVLC = false
    /**
     * Reset by initPlayer and by zapping. While it is false, the buffer timeout may raise a
     * timeout error and the loading tick keeps counting.
     */
    var hasReachedReady = false        // true once STATE_READY fires
    /** Time at which initPlayer() last started loading. */
    private var loadingStartMs = 0L
    /** Catch-up event bounds passed in with the intent. */
    private var catchupEventStartTs  = 0L
    /**
     * True from rebaseVlcCatchupTo until finishVlcCatchupRebaseSeek. While set,
     * updateCatchupProgressUi ignores calls that carry no explicit position, so the bar keeps
     * showing the seek target.
     */
    var isVlcCatchupRebaseSeeking  = false
    /**
     * Event-relative position in ms at which the current shifted catch-up URL begins. LibVLC's own
     * clock restarts at 0 on that URL, so the displayed position is this offset plus the LibVLC
     * time. It is reset to 0 for a new event.
     */
    private var vlcCatchupRebaseOffsetMs = 0L
    /**
     * Both event bounds are Unix seconds, since catchupDurationMs and buildShiftedTimeshiftUrl
     * multiply them by 1000; 0 means not supplied.
     */
    private var catchupEventStopTs   = 0L
    /**
     * Same view as timeBarView, typed as DefaultTimeBar so updateCatchupProgressUi can set its
     * duration, position and buffered position directly.
     */
    private var catchupTimeBar: DefaultTimeBar? = null
    // Live EPG for on-screen display
    /** Cancelled in [onDestroy]. */
    private var liveEpgJob: Job? = null

    // ── UI ──────────────────────────────────────────────────────────────────
    private var libVLCSurface: SurfaceView? = null
    /**
     * Inflated once by prepareLibVLCOverlay and reused after that. While LibVLC plays, its buttons
     * take the place of the Media3 controller's buttons in the lateinit fields.
     */
    private var libVLCControlsOverlay: View? = null
    private var playPauseView: View? = null
    private var timeBarView: View? = null
    private var btnRewind: ImageButton? = null
    private var btnForward: ImageButton? = null
    private lateinit var btnBack: ImageButton
    private var btnPrevItem: ImageButton? = null
    private var btnNextItem: ImageButton? = null
    private lateinit var btnAudioTrack: ImageButton
    internal lateinit var btnSubtitle: ImageButton
    private lateinit var btnAspectRatio: ImageButton
    private lateinit var btnExternalPlayer: ImageButton
    private var btnSleepTimer: ImageButton? = null
    /**
     * Counts consecutive retries for the current item. It is reset on STATE_READY and whenever a
     * new item, channel or intent is loaded; initPlayer starts a new log session only while it is
     * 0.
     */
    private var retryCount = 0
    private lateinit var tvTitle: TextView
    private lateinit var tvResolutionInfo: TextView
    private var tvPositionLabel: TextView? = null
    private var tvDurationLabel: TextView? = null
    private lateinit var tvEpgNowLabel: TextView
    private lateinit var tvEpgNextLabel: TextView
    /** Live channel logo (see [updateChannelLogo]). */
    private lateinit var ivChannelLogo: ImageView
    private lateinit var tvLiveHint: TextView
    /**
     * Decremented once per minute by sleepRunnable, and shown in the cancel option of the sleep
     * dialog.
     */
    private var sleepMinutesRemaining = 0
    private var btnSpeed: ImageButton? = null
    private var btnPip: ImageButton? = null
    /**
     * For live streams the action buttons stay hidden until OK, Enter or Menu toggles this flag.
     * It is reset to false on every channel change, every new intent and every overlay auto-hide.
     */
    private var liveActionsExpanded = false
    // State
    private var currentAspectIndex = 0
    /**
     * The pending delayed initPlayer call from handlePlaybackError; killPlayer removes it, so a
     * stopped attempt is not restarted by an old retry.
     */
    private var retryRunnable: Runnable? = null

    // Sleep timer
    private val sleepHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a sleep timer is pending; showSleepTimerDialog uses this to decide whether to
     * add the cancel option.
     */
    private var sleepRunnable: Runnable? = null

    // Playback speed
    private val speedOptions = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * Index into speedOptions, where 2 selects 1.0f; the speed dialog writes the chosen index back
     * here.
     */
    private var currentSpeedIndex = 2  // default 1.0×

    // ── Catchup prev/next button refresh retry ────────────────────────────
    private val catchupButtonHandler = Handler(Looper.getMainLooper())
    /**
     * Remaining runs of catchupButtonRefreshRunnable; applyCatchupPrevNextButtonState sets it to
     * 12.
     */
    private var catchupButtonRefreshTicks = 0
    private val catchupButtonRefreshRunnable = object : Runnable {
        override fun run() {
            // Ends the burst at once if the stream is no longer catch-up, for example after
            // onNewIntent switched to a live channel.
            if (!streamType.equals("catchup", ignoreCase = true)) return
            forceCatchupPrevNextButtonsEnabled()
            catchupButtonRefreshTicks -= 1
            if (catchupButtonRefreshTicks > 0) {
                // Starting from 12, the runnable runs 12 times in all, 200 ms apart, so the last
                // re-enable comes about 2.2 seconds after the first.
                catchupButtonHandler.postDelayed(this, 200L)
            }
        }
    }

    // ── Error / Retry handling ──────────────────────────────────────────────
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Lets only the first error of an attempt be handled, because a Media3 error and the buffer
     * timeout can both report the same failure. Cleared by initPlayer, STATE_READY and onDestroy.
     */
    var isHandlingError: Boolean = false

    companion object {
        /**
         * Upper bound on retries, and only for retryable errors on non-live streams; live streams
         * get none.
         */
        private const val MAX_RETRIES       = 3
        /**
         * Delay before the first retry; handlePlaybackError doubles it for each further retry.
         */
        private const val RETRY_BASE_MS     = 2_000L
        private const val RETRY_DELAY_BASE_MS = 2_000L
        /**
         * Step used by the rewind and forward buttons and by left/right on a focused time bar.
         */
        private const val VOD_SEEK_MS       = 30_000L

        /**
         * Intent extra keys. start and startShared set only some of them; onCreate and onNewIntent
         * use defaults for the rest.
         */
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
         * Keyed by streamId, so every stream with the same id shares the choice; switchToLibVLC
         * sets the entry and switchToExoPlayer clears it.
         */
        fun isLibVLCPreferred(stableKey: Int): Boolean = libVLCPreferred.contains(stableKey)

        fun setLibVLCPreferred(stableKey: Int, value: Boolean) {
            if (value) libVLCPreferred.add(stableKey) else libVLCPreferred.remove(stableKey)
        }
        fun start(
            context: Context,
            title: String,
            url: String,
            type: String,
            poster: String = "",
            streamId: Int = 0,
            resumePos: Long = 0L
        ) {
            // Sets no launch flags and no EXTRA_USE_SHARED, so the stream is treated as a fresh
            // start rather than a handoff from a preview.
            val intent = Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_POSTER, poster)
                putExtra(EXTRA_STREAM_ID, streamId)
                putExtra(EXTRA_RESUME_POS, resumePos)
            }
            context.startActivity(intent)
        }
        /**
         * Start PlayerActivity reusing the shared player instance.
         */
        fun startShared(
            context: Context,
            title: String,
            url: String,
            streamId: Int,
            type: String = "live",
            poster: String = ""
        ) {
            val intent = Intent(context, PlayerActivity::class.java).apply {
                // With FLAG_ACTIVITY_SINGLE_TOP, a PlayerActivity already on top of the task
                // receives this intent in onNewIntent instead of a second instance being created.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_STREAM_ID, streamId)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_POSTER, poster)
                // Marks the stream as already running on the shared player; for live streams,
                // launchPlaybackWithPreferredEngine then takes it fullscreen unless the preference
                // is "exo".
                putExtra(EXTRA_USE_SHARED, true)
            }
            context.startActivity(intent)
        }
        /**
         * This lives in the companion object, so it is shared by every PlayerActivity instance and
         * lasts as long as the process.
         * Kept only in memory: entries are lost when the process ends and are shared by every
         * instance.
         */
        private val libVLCPreferred = mutableSetOf<Int>()
    }

    // ── Aspect ratio cycling ────────────────────────────────────────────────
    private val aspectRatioModes = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    /**
     * cycleAspectRatio indexes this list in step with aspectRatioModes, so both lists must keep
     * the same order and length.
     */
    private val aspectRatioLabels = listOf("Fit", "Zoom", "Fill")

    private val zapDebounceHandler = Handler(Looper.getMainLooper())
    private var zapDebounceRunnable: Runnable? = null
    /**
     * Window within which repeated zap key presses collapse into one channel step.
     */
    private val ZAP_DEBOUNCE_MS = 80L

    // ── Overlay auto-hide handler for live streams ──────────────
    private val liveOverlayHandler = Handler(Looper.getMainLooper())
    /**
     * Also used as the Media3 controller's show timeout and as the delay before the LibVLC overlay
     * hides.
     */
    private val LIVE_OVERLAY_TIMEOUT_MS = 10_000L
    /**
     * Posted by showLiveOverlayTemporarily. It hides the top info and programme rows for any
     * stream type, while hideLiveControls itself acts only on live streams.
     */
    private val hideLiveOverlayRunnable = Runnable {
        binding.llTopInfo.visibility = View.GONE
        binding.llProgramInfo.visibility = View.GONE
        hideLiveControls(this@PlayerActivity)
    }

    // ── Buffer timeout fallback ──────────────────────────────────────────────
    // Wall-clock timeout when the player never reaches STATE_READY
    private var bufferTimeoutRunnable: Runnable? = null
    private val bufferTimeoutHandler = Handler(Looper.getMainLooper())
    private val BUFFER_TIMEOUT_MS = 12_000L
    private var FIRST_BUFFER_GUARD_MS = 0L
    private var firstBufferGuardRunnable: Runnable? = null

    // ── VLC initial start timeout ────────────────────────────────────────────
    // VLC setup timeout — before isPlaying() becomes true
    private val VLC_START_TIMEOUT_MS = 15_000L
    private var vlcStartTimeoutRunnable: Runnable? = null
    private val vlcStartTimeoutHandler = Handler(Looper.getMainLooper())

    // ── Loading tick (250 ms) ────────────────────────────────────────────────
    // "Buffering… Ns" updates
    private val LOADING_TICK_MS = 250L
    private var loadingTickRunnable: Runnable? = null
    private val loadingTickHandler = Handler(Looper.getMainLooper())

    /**
     * Last VLC catch-up seek, checked by [verifyVlcCatchupSeek].
     * A value of -1 means no VLC seek is pending.
     */
    private var pendingVlcSeekTargetMs: Long = -1L
    /**
     * Written together with pendingVlcSeekTargetMs by seekVlcCatchupTo and verifyVlcCatchupSeek;
     * each delayed check compares the stored target with its own captured value and quits if a
     * newer seek has replaced it.
     */
    private var pendingVlcSeekFromMs   : Long = -1L
    private val vlcHideHandler = Handler(Looper.getMainLooper())

    /** Fades out the VLC controls overlay, then hides it. */
    private val vlcHideRunnable  = Runnable {
        // Does nothing once playback has moved back to Media3 or the activity is finishing.
        if (usingLibVLC && !isFinishing) {
            libVLCControlsOverlay
                ?.animate()?.alpha(0f)?.setDuration(180L)
                ?.withEndAction {
                    libVLCControlsOverlay?.clearFocus()
                    libVLCControlsOverlay?.alpha = 0f
                    libVLCControlsOverlay?.visibility = View.GONE
                }?.start()
            // After the fade starts, re-applies the full-screen, immersive-sticky and
            // hide-navigation flags through the VLC surface.
            libVLCSurface?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
    // Catchup overlay
    private val catchupProgressHandler = Handler(Looper.getMainLooper())
    private val catchupProgressRunnable = object : Runnable {
        override fun run() {
            // The ticker ends itself when the stream stops being catch-up; otherwise it refreshes
            // every 500 ms until stopCatchupProgressTicker removes it.
            if (!streamType.equals("catchup", ignoreCase = true)) return
            updateCatchupProgressUi()
            catchupProgressHandler.postDelayed(this, 500L)
        }
    }

    /** The shared Media3 player, read through [getPlayer]. */
    private val player: ExoPlayer? @JvmName("sharedPlayer") get() = getPlayer()
    /**
     * Run [action] exactly once, as soon as [view]'s holder has a valid surface with a
     * non-zero size.
     */
    private fun attachVlcWhenSurfaceReady(view: SurfaceView, action: () -> Unit) {
        // Local state shared by the nested functions and the callback, so the surface callbacks
        // and both delayed checks can all call fireOnce without running the action twice.
        var fired = false
        var callback: SurfaceHolder.Callback? = null

        fun ready(): Boolean =
            view.holder.surface?.isValid == true && view.width > 0 && view.height > 0

        fun fireOnce() {
            // Both conditions are checked on every call. A surfaceCreated while the view still has
            // zero size does nothing, and a later surfaceChanged or delayed check can still fire.
            if (fired || !ready()) return
            fired = true
            // Unregisters the callback once the action is scheduled, ignoring any exception from
            // the removal. When the surface is ready on entry, callback is still null and nothing
            // is removed.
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
        view.holder.addCallback(callback)
        // Fallback checks in case no surface callback arrives.
        view.postDelayed({ fireOnce() }, 250L)
        view.postDelayed({ fireOnce() }, 600L)
    }

    /**
     * Registered on the shared player in onCreate and on every Media3 attempt in initPlayer, and
     * removed in onDestroy. It drives the spinner, error overlay, timeouts and retry counters from
     * Media3 state changes.
     */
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
                    // Only buffering before the first STATE_READY starts the elapsed-time message;
                    // rebuffering later shows only the spinner.
                    if (!hasReachedReady) startLoadingTick()
                }
                Player.STATE_READY -> {
                    StreamLog.info("ExoPlayer", "STATE_READY (first frame ready)")
                    binding.progressBuffer.visibility = View.GONE
                    binding.errorOverlay.visibility = View.GONE
                    showLiveOverlayTemporarily()
                    cancelBufferTimeout()
                    cancelLoadingTick()
                    // A successful start clears the retry count and the error guard, so a later
                    // failure of the same stream gets the full retry sequence again.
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
                    // At the end of an item, playback advances to the next queue or episode item;
                    // with no next URL it simply stops.
                    if (nextItemUrl.isNotBlank()) playNextVodLikeItem()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            StreamLog.logPlaybackError("ExoPlayer", error)
            cancelBufferTimeout()
            // The buffer timeout is cancelled first so it cannot report a second error for the
            // same attempt.
            handlePlaybackError(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            StreamLog.debug("ExoPlayer", "tracks changed: ${tracks.groups.size} groups")
            trackDialogs.updateTrackButtonVisibility(
                tracks = tracks,
                streamType = streamType,
                btnAudioTrack = btnAudioTrack,
                btnSubtitle = btnSubtitle,
                onLiveStream = { applyLiveActionButtonVisibility() }
            )
        }
    }

    private fun applyCatchupPrevNextButtonState() {
        // Enables the buttons at once, then keeps re-enabling them over about 2.2 seconds,
        // overwriting any state other code sets in that window. A burst already running is
        // restarted rather than doubled.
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
        // Returns early because the lateinit buttons exist only after bindControlViews has run.
        if (!::btnAspectRatio.isInitialized) return
        val isLive = streamType.equals("live", ignoreCase = true)
        if (isLive) {
            // For live streams, all action buttons share one visibility driven by
            // liveActionsExpanded, and the speed button always stays hidden. Non-live streams keep
            // what setupControlButtons set.
            val visibility = if (liveActionsExpanded) View.VISIBLE else View.GONE
            btnAudioTrack.visibility = visibility
            btnSubtitle.visibility = visibility
            btnAspectRatio.visibility = visibility
            btnExternalPlayer.visibility = visibility
            btnSleepTimer?.visibility = visibility
            btnSpeed?.visibility = View.GONE
            // PiP: only in expanded + API 26+ + non-TV
            btnPip?.visibility = if (liveActionsExpanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) View.VISIBLE
                else View.GONE
            if (::tvLiveHint.isInitialized) {
                tvLiveHint.text = if (liveActionsExpanded) "Press OK to hide controls" else "Press OK for controls →"
            }
        }
    }

    private fun applyLiveControllerMode(controllerRoot: View) {
        val isLive = streamType.equals("live", ignoreCase = true)
        if (isLive) {
            tvEpgNowLabel.setVisibility(View.VISIBLE)
            tvEpgNextLabel.setVisibility(View.VISIBLE)
            tvLiveHint.setVisibility(View.VISIBLE)
            tvResolutionInfo.setVisibility(View.VISIBLE)
            liveActionsExpanded = false
            applyLiveActionButtonVisibility()

            // For live streams, hides the row holding the progress bar and the container two
            // levels above play/pause, so no seek or transport controls show; the non-live branch
            // makes the same containers visible again.
            controllerRoot.findViewById<View>(R.id.exo_progress)?.parent?.let { parent -> (parent as? View)?.setVisibility(View.GONE) }
            (controllerRoot.findViewById<View>(R.id.exo_play_pause)?.parent as? View)?.parent?.let { parent -> (parent as? View)?.setVisibility(View.GONE) }
            // Draws whatever EPG the shared view model has cached for this channel; a null entry
            // shows the loading text.
            renderLiveEpgOverlay((application as XStreamApp).sharedHomeViewModel()?.epgData?.value?.get(streamId))
            updateChannelLogo()
        } else {
            tvEpgNowLabel.setVisibility(View.GONE)
            tvEpgNextLabel.setVisibility(View.GONE)
            tvLiveHint.setVisibility(View.GONE)
            tvResolutionInfo.setVisibility(View.GONE)
            controllerRoot.findViewById<View>(R.id.exo_progress)?.parent?.let { parent -> (parent as? View)?.setVisibility(View.VISIBLE) }
            (controllerRoot.findViewById<View>(R.id.exo_play_pause)?.parent as? View)?.parent?.let { parent -> (parent as? View)?.setVisibility(View.VISIBLE) }
            // Catch-up also restarts the progress ticker and re-enables the seek controls; other
            // non-live types stop the ticker.
            if (streamType.equals("catchup", ignoreCase = true)) {
                startCatchupProgressTicker()
                forceCatchupSeekControlsEnabled()
            } else {
                stopCatchupProgressTicker()
            }
        }
    }

    private fun catchupDurationMs(): Long {
        // Example: start 1000 and stop 4600 seconds give 3,600 s, returned as 3,600,000 ms. A stop
        // at or before the start gives 0, which callers treat as an unknown duration.
        val durationSeconds = catchupEventStopTs - catchupEventStartTs
        return if (durationSeconds > 0L) durationSeconds * 1000L else 0L
    }

    private fun currentVlcCatchupDisplayPositionMs(): Long {
        if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return 0L
        val durationMs = catchupDurationMs()
        // After a rebase, LibVLC counts from 0 at the shifted start, so the offset is added back.
        // Example: offset 1,200,000 with LibVLC at 30,000 shows 1,230,000 ms, clamped to the event
        // duration when that is known.
        val absoluteMs = vlcCatchupRebaseOffsetMs + LibVLCPlayerHolder.currentTimeMs()
        return if (durationMs > 0L) absoluteMs.coerceIn(0L, durationMs) else absoluteMs.coerceAtLeast(0L)
    }

    private fun applyPlaybackSpeed() {
        val speed = speedOptions[currentSpeedIndex]
        // LibVLC takes a plain rate, while Media3 takes PlaybackParameters built from the same
        // speed.
        if (usingLibVLC) LibVLCPlayerHolder.setRate(speed) else player?.setPlaybackParameters(PlaybackParameters(speed))
        // Whole speeds print without decimals: 1.0f becomes "1x", while 0.75f stays "0.75x".
        showToast(
            this@PlayerActivity,
            "Speed: ${if (speed == speed.toLong().toFloat()) "${speed.toLong()}x" else "${speed}x"}"
        )
        // The icon is tinted for any speed other than 1.0.
        val color = if (speed == 1f) Color.WHITE else Color.parseColor("#E8922A")
        btnSpeed?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    internal fun cancelSleepTimer() {
        // Also works when no timer is pending: a null runnable is skipped, and the icon is reset
        // to white either way.
        sleepRunnable?.let { sleepHandler.removeCallbacks(it) }
        sleepRunnable = null
        sleepMinutesRemaining = 0
        btnSleepTimer?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    private fun applySubtitleStyle() {
        val repo = XStreamApp.instance.preferencesRepository
        // Launched in lifecycleScope, so the styling work is cancelled with the activity; the
        // style itself is applied by SubtitleStyleUpdate.
        lifecycleScope.launch { SubtitleStyleUpdate(repo, this@PlayerActivity).apply() }
    }

    private fun buildShiftedTimeshiftUrl(positionMs: Long): String? {
        // Returns null unless the stream is catch-up with usable event bounds; callers treat null
        // as meaning the stream cannot be reopened at another position.
        if (!streamType.equals("catchup", ignoreCase = true)) return null
        val durationMs = catchupDurationMs()
        if (catchupEventStartTs <= 0L || catchupEventStopTs <= catchupEventStartTs || durationMs <= 0L) return null

        return try {
            val uri = Uri.parse(playbackUrl)
            val segments = uri.pathSegments.toMutableList()
            val timeshiftIndex = segments.indexOfFirst { it.equals("timeshift", ignoreCase = true) }
            // The path needs at least five segments after "timeshift": the third one after it is
            // overwritten with the remaining minutes, and the fourth with the new start time.
            if (timeshiftIndex < 0 || segments.size < timeshiftIndex + 6) return null
            // A blank last path segment stops the build, so no URL is returned.
            if (segments.lastOrNull().orEmpty().isBlank()) return null

            // Converts the target position to whole seconds within the event. Example: start 1000,
            // stop 4600 and positionMs 600,000 give an offset of 600, an effective start of 1600,
            // and (4600 − 1600) / 60 = 50 remaining minutes.
            val playbackOffsetSeconds = (positionMs / 1000L).coerceIn(0L, (catchupEventStopTs - catchupEventStartTs).coerceAtLeast(1L))
            // The start is capped one second before the stop, and the minute count is raised to at
            // least 1, so a target at the very end still gives a one-minute window.
            val effectiveStartTs = (catchupEventStartTs + playbackOffsetSeconds).coerceAtMost(catchupEventStopTs - 1L)
            val durationMinutes = ((catchupEventStopTs - effectiveStartTs) / 60L).toInt().coerceAtLeast(1)
            // Formatted in EpgEntry.displayTimeZone with Locale.US, so the digits do not depend on
            // the device locale.
            val startFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
                timeZone = EpgEntry.displayTimeZone()
            }
            val effectiveStart = startFormat.format(Date(effectiveStartTs * 1000L))

            segments[timeshiftIndex + 3] = durationMinutes.toString()
            segments[timeshiftIndex + 4] = effectiveStart

            // Each segment is encoded separately with ':' allowed, so the colon in the start value
            // stays literal while other reserved characters are escaped.
            val newPath = segments.joinToString(prefix = "/", separator = "/") { segment ->
                Uri.encode(segment, ":")
            }
            uri.buildUpon().encodedPath(newPath).build().toString()
        } catch (error: Exception) {
            // Any failure while parsing or formatting is logged and returned as null, which
            // rebaseVlcCatchupTo turns into a "does not allow seeking" toast.
            StreamLog.warn("PlayerActivity", "shifted catchup URL build failed: ${error.message ?: "unknown error"}")
            null
        }
    }

    /**
     * Marks the session as LibVLC before stopping Media3 work, so initPlayer and the VLC runnables
     * treat it as a LibVLC session. The shared Media3 player is stopped and detached, and
     * AttachSharedPreviewFullscreen runs once the VLC surface is ready.
     */
    private fun attachSharedPreviewFullscreen() {
        usingLibVLC = true
        cancelBufferTimeout()
        cancelLoadingTick()
        try {
            SharedPlayerHolder.pauseAndStop()
        } catch (e: Exception) {
            // stopping the shared player is best effort
        }
        SharedPlayerHolder.detach()

        val surfaceView = prepareLibVLCOverlay()
        binding.vlcContainer.setVisibility(View.VISIBLE)
        binding.loadingOverlay.setVisibility(View.GONE)
        attachVlcWhenSurfaceReady(surfaceView, AttachSharedPreviewFullscreen(surfaceView, this))
    }

    private fun cancelBufferTimeout() {
        bufferTimeoutRunnable?.let { bufferTimeoutHandler.removeCallbacks(it) }
        bufferTimeoutRunnable = null
        firstBufferGuardRunnable?.let { bufferTimeoutHandler.removeCallbacks(it) }
        firstBufferGuardRunnable = null
    }

    internal fun cancelVlcStartTimeout() {
        vlcStartTimeoutRunnable?.let { vlcStartTimeoutHandler.removeCallbacks(it) }
        vlcStartTimeoutRunnable = null
    }

    private fun cancelLoadingTick() {
        loadingTickRunnable?.let { loadingTickHandler.removeCallbacks(it) }
        loadingTickRunnable = null
    }

    private fun cycleAspectRatio() {
        // Cycles Fit → Zoom → Fill → Fit. The label shows for 1.5 seconds; removing the pending
        // hide first restarts that delay on quick repeated presses.
        currentAspectIndex = (currentAspectIndex + 1) % aspectRatioModes.size
        binding.playerView.resizeMode = aspectRatioModes[currentAspectIndex]
        binding.tvAspectLabel.text = aspectRatioLabels[currentAspectIndex]
        binding.tvAspectLabel.setVisibility(View.VISIBLE)
        binding.tvAspectLabel.removeCallbacks(hideAspectLabel)
        binding.tvAspectLabel.postDelayed(hideAspectLabel, 1500)
    }

    /**
     * Maps a Media3 error to a user message, a log reason and a retry flag. HTTP status,
     * not-found, clear-text and format or codec errors are final, while connection problems and
     * unknown codes are retryable. The specific I/O codes are matched before the range check, so
     * their order matters.
     */
    private fun describePlaybackError(error: PlaybackException): PlaybackErrorDetails = when {
        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            PlaybackErrorDetails("Provider rejected or did not serve this stream.", "bad_http_status", false)
        error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            PlaybackErrorDetails("This stream URL was not found on the provider.", "not_found", false)
        error.errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
            PlaybackErrorDetails("Android blocked this clear-text stream.", "cleartext_blocked", false)
        // The range runs from the unspecified I/O code to the connection-timeout code, which the
        // buffer timeout also raises, so a startup stall counts as a retryable network problem.
        error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            PlaybackErrorDetails("Connection problem while opening the stream.", "network", true)
        error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            PlaybackErrorDetails("The stream format or codec is not supported by ExoPlayer.", "unsupported_or_malformed", false)
        else ->
            PlaybackErrorDetails("Stream playback failed.", "code_${error.errorCode}", true)
    }

    /**
     * Points every control field at the views inside ctrl, which is either the Media3 PlayerView
     * or the LibVLC overlay. It must run whenever the controls change host, because all listeners
     * and visibility updates act on whatever these fields were last set to.
     */
    private fun bindControlViews(ctrl: View) {
        btnBack = ctrl.findViewById(AppR.id.btnBack)
        tvTitle = ctrl.findViewById(AppR.id.tvTitle)
        btnAudioTrack = ctrl.findViewById(AppR.id.btnAudioTrack)
        btnSubtitle = ctrl.findViewById(AppR.id.btnSubtitle)
        btnAspectRatio = ctrl.findViewById(AppR.id.btnAspectRatio)
        btnExternalPlayer = ctrl.findViewById(AppR.id.btnExternalPlayer)
        ivChannelLogo = ctrl.findViewById(AppR.id.ivChannelLogo)
        tvEpgNowLabel = ctrl.findViewById(AppR.id.tvEpgNowLabel)
        tvEpgNextLabel = ctrl.findViewById(AppR.id.tvEpgNextLabel)
        tvLiveHint = ctrl.findViewById(AppR.id.tvLiveHint)
        tvResolutionInfo = ctrl.findViewById(AppR.id.tvResolutionInfo)
        timeBarView = ctrl.findViewById(R.id.exo_progress)
        // The Media3 time bar id serves both as the focus target in timeBarView and as the
        // catch-up scrubbing bar here.
        catchupTimeBar = ctrl.findViewById(R.id.exo_progress)
        tvPositionLabel = ctrl.findViewById(R.id.exo_position)
        tvDurationLabel = ctrl.findViewById(R.id.exo_duration)
        playPauseView = ctrl.findViewById(R.id.exo_play_pause)
        btnPrevItem = ctrl.findViewById(R.id.exo_prev)
        btnRewind = ctrl.findViewById(R.id.exo_rew)
        btnForward = ctrl.findViewById(R.id.exo_ffwd)
        btnNextItem = ctrl.findViewById(R.id.exo_next)
        btnSleepTimer = ctrl.findViewById(AppR.id.btnSleepTimer)
        btnSpeed = ctrl.findViewById(AppR.id.btnSpeed)
        btnPip = ctrl.findViewById(AppR.id.btnPip)

        tvTitle.text = playbackTitle
        // Back only finishes the activity; saving the position and stopping playback happen in
        // onPause and onDestroy.
        btnBack.setOnClickListener { finish() }
        updateChannelLogo()

        // Listeners are attached only after every field is set, and the controller mode and
        // catch-up button state come last, so they override the defaults set while wiring.
        setupControlButtons()
        setupTransportButtonActions()
        setupVodSeekBarFocus()
        setupCatchupTimeBarScrubbing()
        applyLiveControllerMode(ctrl)
        applyCatchupPrevNextButtonState()
    }

    private fun enterPipMode() {
        // PictureInPictureParams needs API 26, so below that this returns at once. A fixed 16:9
        // window is requested whatever the stream's own shape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val aspect = Rational(16, 9)
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(aspect).build())
        } catch (e: Exception) {
            showToast(this@PlayerActivity, "PiP not supported on this device")
            StreamLog.error("PlayerActivity", "PiP failed", e)
        }
    }

    fun finishVlcCatchupRebaseSeek() {
        // Runs from the 4.5-second fallback in rebaseVlcCatchupTo and is public for other callers.
        // Clearing the flag first lets updateCatchupProgressUi read LibVLC positions again.
        if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return
        isVlcCatchupRebaseSeeking = false

        // Hide the loading spinner and aspect label once the seek has landed.
        binding.loadingSpinner.visibility = View.GONE
        binding.aspectLabel.visibility = View.GONE

        updateCatchupProgressUi()
        startCatchupProgressTicker()
        forceCatchupSeekControlsEnabled()
        showControllerWithAutoHide()
    }

    /** Shows and enables the Prev/Next item buttons. */
    private fun forceCatchupPrevNextButtonsEnabled() {
        // Unlike forceCatchupSeekControlsEnabled, this shows the prev/next buttons without
        // checking the stream type, so callers check for catch-up first.
        listOfNotNull(btnPrevItem, btnNextItem).forEach { button ->
            button.visibility = View.VISIBLE
            button.isEnabled = true
            button.isClickable = true
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.alpha = 1.0f
        }
        // Also enable the seek and play/pause controls.
        forceCatchupSeekControlsEnabled()
    }

    fun forceCatchupSeekControlsEnabled() {
        if (!streamType.equals("catchup", ignoreCase = true)) return
        // playPauseView is included only if it is an ImageButton; the safe cast skips any other
        // view type.
        listOf(btnRewind, btnForward, playPauseView as? ImageButton).forEach { button ->
            button?.apply {
                visibility = View.VISIBLE
                isEnabled = true
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                alpha = 1.0f
            }
        }
        catchupTimeBar?.apply {
            visibility = View.VISIBLE
            isEnabled = true
            isFocusable = true
            isFocusableInTouchMode = true
            alpha = 1.0f
        }
    }

    private fun formatPlaybackTime(timeMs: Long): String {
        // Negative input is shown as zero. Examples: 3,725,000 ms gives "1:02:05", and 65,000 ms
        // gives "01:05".
        val totalSeconds = timeMs.coerceAtLeast(0L) / 1_000L
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Returns the shared Media3 [ExoPlayer] from [SharedPlayerHolder],
     * or null if it cannot be obtained.
     */
    private fun getPlayer(): ExoPlayer? {
        // Any exception from SharedPlayerHolder.get becomes null, so callers only need null
        // checks.
        return try { SharedPlayerHolder.get(this) } catch (_: Exception) { null }
    }

    /** Handle D-pad key events for live TV: Up = next channel, Down = previous channel. */
    private fun handleLiveDpadZapKey(keyCode: Int, event: KeyEvent?): Boolean {
        if (!streamType.equals("live", ignoreCase = true)) return false
        // Held keys are consumed without repeating, so one press moves at most one channel.
        if (event != null && event.repeatCount > 0) return true
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                showLiveOverlayTemporarily()
                // Up steps forward in the channel list and down steps backward, both through the
                // debounce in scheduleChannelStep.
                scheduleChannelStep(+1)
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                showLiveOverlayTemporarily()
                scheduleChannelStep(-1)
                true
            }

            else -> false
        }
    }

    private fun hideAspectLabelAction(activity: PlayerActivity) {
        activity.binding.aspectLabel.visibility = View.GONE
    }

    private fun hideLiveControls(activity: PlayerActivity) {
        // Collapses the action buttons and hides whichever controls the active engine uses.
        // Non-live streams are left alone, so their controller keeps its own timeout.
        if (!activity.streamType.equals("live", ignoreCase = true)) return
        activity.liveActionsExpanded = false
        activity.applyLiveActionButtonVisibility()
        if (activity.usingLibVLC) {
            // Fades the LibVLC overlay over 180 ms before setting it to GONE, and clears focus
            // first so no hidden button keeps it.
            activity.libVLCControlsOverlay
                ?.animate()
                ?.alpha(0f)
                ?.setDuration(180L)
                ?.withEndAction {
                    activity.libVLCControlsOverlay?.clearFocus()
                    activity.libVLCControlsOverlay?.alpha = 0f
                    activity.libVLCControlsOverlay?.visibility   = View.GONE
                    activity.binding.root.invalidate()
                }
                ?.start()
        } else {
            activity.binding.playerView.clearFocus()
            activity.binding.playerView.hideController()
            activity.binding.root.invalidate()
        }
    }

    private fun inferCatchupChannelName(): String {
        // Example: "News 24 — Evening Bulletin" yields "News 24". Separators are tried in list
        // order and one at index 0 is ignored; if none is found the whole title is used, and a
        // blank title gives "Catchup".
        val fromTitle = playbackTitle.trim()
        if (fromTitle.isBlank()) return "Catchup"
        val separators = listOf(" — ", " - ", "–")
        separators.forEach { sep ->
            val idx = fromTitle.indexOf(sep)
            if (idx > 0) {
                val prefix = fromTitle.substring(0, idx).trim()
                if (prefix.isNotBlank()) return prefix
            }
        }
        return fromTitle
    }

    private fun initPlayer(url: String) {
        isHandlingError = false   // allow future errors for this (re)attempt
        hasReachedReady = false   // reset for this (re)attempt
        loadingStartMs  = System.currentTimeMillis()

        // A log session starts only on the first attempt, so retries are logged into the same
        // session.
        if (retryCount == 0) {
            StreamLog.startSession("type=$streamType  retryCount=$retryCount")
        }
        StreamLog.info("PlayerActivity", "initPlayer url=${StreamLog.maskUrl(url)} type=$streamType retry=$retryCount")

        val isLive   = streamType.equals("live",    ignoreCase = true)
        val isCatchup = streamType.equals("catchup", ignoreCase = true)

        // The audio button starts hidden for every type until track info arrives; subtitles are
        // offered up front only for VOD and series.
        btnAudioTrack.visibility = View.GONE
        btnSubtitle.visibility   = if (streamType.equals("vod",    ignoreCase = true) ||
                                       streamType.equals("series", ignoreCase = true)) View.VISIBLE else View.GONE

        // An explicit engine preference wins; otherwise live streams, catch-up and streams the
        // user moved to LibVLC go to LibVLC.
        if (shouldUseLibVLCForCurrentStream(isLive, isCatchup)) {
            // Safety guard: if shared ExoPlayer is still active, do not jump to LibVLC. A shared
            // session already on LibVLC (attachSharedPreviewFullscreen) stays on it.
            if (!usingSharedPlayer || usingLibVLC) {
                StreamLog.info("PlayerActivity", "using LibVLC direct mode for streamId=$streamId live=$isLive catchup=$isCatchup engine=$preferredPlayerEngine shared=$usingSharedPlayer")
                // If LibVLC is not yet active, the full switch stops Media3 and builds the
                // overlay; otherwise only the new URL is opened on the existing overlay.
                if (!usingLibVLC) switchToLibVLC() else playCurrentWithLibVLC(url)
                return
            }
        }

        // Switch the UI back to Media3.
        if (usingLibVLC) {
            // Reached when a LibVLC session must continue on Media3, for example under an "exo"
            // preference or a shared Media3 session. LibVLC is stopped and the Media3 view shown
            // again.
            LibVLCPlayerHolder.stop()
            libVLCSurface?.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
            usingLibVLC = false
        }

        // Attaching and adding the listener repeat on every attempt; SharedPlayerHolder.play
        // receives the live flag and the resume position.
        SharedPlayerHolder.attach(binding.playerView)
        SharedPlayerHolder.addListener(uiListener)
        val playResult = SharedPlayerHolder.play(this, url, playbackTitle, isLive, resumePosition)
        val lastPathSegment = Uri.parse(url).lastPathSegment ?: ""
        // The extension only feeds the audio track dialog: a path ending "index.m3u8" gives "hls",
        // ".mpd" gives "dash", and anything else gives "progressive".
        lastMediaType = if (lastPathSegment.endsWith("m3u8", ignoreCase = true) ||
                            lastPathSegment.endsWith("m3u", ignoreCase = true)) "hls"
                        else if (lastPathSegment.endsWith("mpd", ignoreCase = true)) "dash"
                        else "progressive"

        // alreadyPlaying means the shared player was already on this URL and no new load started,
        // so only the spinner and the timeout need deciding.
        if (playResult.alreadyPlaying) {
            // Preview→fullscreen: the shared player is already playing this URL.
            // If it is already STATE_READY, show the video without a spinner;
            // otherwise show the spinner and start the buffer timeout.
            val alreadyReady = try { SharedPlayerHolder.get(this).playbackState == Player.STATE_READY }
                               catch (_: Exception) { false }

            if (alreadyReady) {
                // Video is already rendering frames on-screen — nothing to wait for.
                binding.loadingSpinner.visibility = View.GONE
                binding.errorText.visibility = View.GONE
                hasReachedReady = true
                StreamLog.info("PlayerActivity", "preview→fullscreen: STATE_READY — instant, no loading")
            } else {
                // Still buffering — show spinner and start the timeout watchdog
                binding.loadingSpinner.visibility = View.VISIBLE
                binding.errorText.visibility = View.GONE
                StreamLog.info("PlayerActivity", "preview→fullscreen: STATE_BUFFERING — showing spinner, starting timeout")
                startBufferTimeout()
            }
        } else {
            startBufferTimeout()
            // This only logs; the resume target was already passed to SharedPlayerHolder.play.
            if (resumePosition > 0L && !isLive) {
                StreamLog.debug("PlayerActivity", "seek to resumePosition=${resumePosition}ms")
            }
        }
    }

    /**
     * Stops every startup watchdog and any pending retry before stopping Media3, so nothing
     * restarts the killed attempt or reports an error for it. LibVLC is not touched here.
     */
    private fun killPlayer() {
        cancelBufferTimeout()
        cancelLoadingTick()
        cancelVlcStartTimeout()
        try {
            retryRunnable?.let { retryHandler.removeCallbacks(it) }
            SharedPlayerHolder.pauseAndStop()
        } catch (_: Exception) { }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Error handling with retry
    // ─────────────────────────────────────────────────────────────────────────

    private fun handlePlaybackError(e: PlaybackException) {
        if (isHandlingError) {
            StreamLog.debug("PlayerActivity", "handlePlaybackError suppressed (already handling)")
            return
        }
        isHandlingError = true

        val isLiveStream = streamType.equals("live", ignoreCase = true)
        val errorDetails = describePlaybackError(e)
        // Live streams and non-retryable errors get zero retries and go straight to the final
        // branch; other streams get up to MAX_RETRIES.
        val maxAllowedRetries = if (isLiveStream || !errorDetails.retryable) 0 else MAX_RETRIES
        if (retryCount < maxAllowedRetries) {
            retryCount++
            val delay = RETRY_BASE_MS * (1L shl (retryCount - 1)) // 2s, 4s, 8s
            // Save current position before killing
            val pos = try { getPlayer()?.currentPosition ?: 0L } catch (_: Exception) { 0L }
            // The position is kept only for non-live streams and only if positive, so the retry
            // resumes near the point of failure.
            if (!isLiveStream && pos > 0L) resumePosition = pos

            StreamLog.warn("PlayerActivity", "retrying ($retryCount/$maxAllowedRetries) after ${delay}ms reason=${errorDetails.shortReason}")

            // The old attempt is torn down before the retry is posted; killPlayer also removes any
            // earlier retry runnable.
            killPlayer()

            binding.errorText.text       = "${errorDetails.userMessage}\nReconnecting ($retryCount/$maxAllowedRetries)…"
            binding.errorText.visibility = View.VISIBLE
            binding.loadingSpinner.visibility      = View.VISIBLE

            retryRunnable = Runnable { initPlayer(playbackUrl) }
            // Example: the first retry comes after 2,000 ms, the second after 4,000 ms and the
            // third after 8,000 ms; a fourth error gives up.
            retryHandler.postDelayed(retryRunnable!!, delay)

        } else {
            StreamLog.error("PlayerActivity", "no retry — surrendering reason=${errorDetails.shortReason}")
            // Records the URL as failed with SharedPlayerHolder before the teardown.
            SharedPlayerHolder.recordFailure(playbackUrl)

            // Live playback should try VLC once only after initial ExoPlayer failure.
            killPlayer()

            // A live stream still on Media3 is offered one manual LibVLC attempt. The click
            // listener removes itself first, so the fallback can start only once from this
            // message.
            if (isLiveStream && !usingLibVLC) {
                binding.errorText.text =
                    "${errorDetails.userMessage}\n\n" +
                    "Stopped after one attempt to protect your provider account.\n" +
                    "Tap to try once with LibVLC ▶"
                binding.errorText.visibility = View.VISIBLE
                binding.loadingSpinner.visibility      = View.GONE
                binding.errorText.setOnClickListener {
                    binding.errorText.setOnClickListener(null)
                    switchToLibVLC()
                }
            } else {
                // Live streams already on LibVLC get a hint to change channel, and other types get
                // the engine tip; neither is retried further.
                binding.errorText.text =
                    "${errorDetails.userMessage}\n" +
                    if (isLiveStream) "Press Back and try another channel."
                    else "Press Back to return.\n\nTip: use the engine button to try LibVLC or External Player."
                binding.errorText.visibility = View.VISIBLE
                binding.loadingSpinner.visibility      = View.GONE
            }
        }
    }

    private fun handleVodSeekKeys(keyCode: Int, event: KeyEvent?): Boolean {
        // Live streams fall through to their own D-pad handling. For other types, returning false
        // passes the key on to normal focus navigation.
        if (streamType.equals("live", ignoreCase = true)) return false

        val timeBar = timeBarView
        // Only a focused time bar turns left/right into 30-second seeks and OK into play/pause;
        // elsewhere these keys move focus as usual.
        val hasTimeBarFocus = currentFocus == timeBar

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                showControllerWithAutoHide()
                // Up always shows the controls and then moves focus to the time bar, posted so it
                // runs after the current key event.
                timeBar?.post { timeBar.requestFocus() }
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (hasTimeBarFocus) {
                    // Down from the time bar moves focus to play/pause.
                    playPauseView?.post { playPauseView?.requestFocus() }
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (hasTimeBarFocus) {
                    seekVodBy(-VOD_SEEK_MS)
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (hasTimeBarFocus) {
                    seekVodBy(VOD_SEEK_MS)
                    return true
                }
            }

            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (hasTimeBarFocus) {
                    toggleVodPlayPause()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hands the current stream to an external player (MX Player, VLC, etc.)
     * via an ACTION_VIEW intent chooser so the user can pick their app.
     */
    internal fun openInExternalPlayer() {
        // Passes the title as a "title" extra and grants read permission on the URI; any exception
        // while building or starting the chooser shows a toast.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(playbackUrl), "video/*")
                putExtra("title", playbackTitle)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(Intent.createChooser(intent, "Open with"))
        } catch (e: Exception) {
            showToast(this, "No external player found. Install MX Player or VLC.")
        }
    }

    private fun launchPlaybackWithPreferredEngine() {
        // Reads the engine preference for the stream type in a coroutine, so playback starts only
        // after the read, and a failing read falls back to "auto". preferredPlayerEngine must be
        // set before initPlayer consults shouldUseLibVLCForCurrentStream.
        lifecycleScope.launch {
            preferredPlayerEngine = try {
                XStreamApp.instance.preferencesRepository.getPlayerEngineForStreamType(streamType)
            } catch (e: Exception) { "auto" }
            StreamLog.info("PlayerActivity", "preferred engine for type=$streamType is $preferredPlayerEngine")
            when {
                // Live stream already running on the shared preview player and ExoPlayer not preferred: show it fullscreen
                usingSharedPlayer && streamType.equals("live", ignoreCase = true) && preferredPlayerEngine != "exo" -> attachSharedPreviewFullscreen()
                // Otherwise start a new player with the current URL
                else -> initPlayer(playbackUrl)
            }
        }
    }

    /**
     * Opens the previous (direction < 0) or next (direction > 0) catch-up event of the channel.
     */
    private fun playAdjacentCatchupEvent(direction: Int) {
        if (!streamType.equals("catchup", ignoreCase = true)) return
        // Event navigation needs a known channel id and event start; without them only "next" can
        // fall back to a queued item.
        if (streamId > 0 && catchupEventStartTs > 0L) {
            try {
                val sharedVm = (application as XStreamApp).sharedHomeViewModel()
                if (sharedVm == null) {
                    showToast(this, "Unable to resolve catchup events")
                    showControllerWithAutoHide()
                    return
                }
                // The view model looks up the neighbouring event from the channel and the current
                // start; the inferred channel name and the current poster are passed as fallbacks.
                val nav = sharedVm.getAdjacentCatchupPlayback(
                    streamId = streamId,
                    currentStartTimestamp = catchupEventStartTs,
                    direction = direction,
                    fallbackChannelName = inferCatchupChannelName(),
                    fallbackPosterUrl = playbackPoster
                )
                if (nav == null) {
                    showToast(this, if (direction > 0) "No next catchup event" else "No previous catchup event")
                    showControllerWithAutoHide()
                    return
                }

                // Every session field is replaced and the retry count reset before initPlayer, so
                // timeouts and error handling apply to the new event.
                playbackUrl = nav.url
                playbackTitle = nav.title
                playbackPoster = nav.posterUrl
                resumePosition = 0L
                nextItemTitle = nav.nextTitle
                nextItemUrl = nav.nextUrl
                catchupEventStartTs = nav.eventStartTimestamp
                catchupEventStopTs = nav.eventStopTimestamp
                retryCount = 0

                tvTitle.text = playbackTitle
                binding.tvError.visibility = View.GONE
                binding.progressBar.visibility = View.VISIBLE
                initPlayer(playbackUrl)
                applyCatchupPrevNextButtonState()
                showControllerWithAutoHide()
            } catch (e: Exception) {
                StreamLog.error("PlayerActivity", "Catchup adjacent event navigation failed", e)
                showToast(this, "Unable to open catchup event")
                showControllerWithAutoHide()
            }
            return
        }

        // Without event data, next plays the queued item if there is one; previous only shows a
        // toast.
        if (direction > 0 && !nextItemUrl.isBlank()) {
            playNextVodLikeItem()
        } else {
            showToast(this, "Catchup event navigation is not available")
            showControllerWithAutoHide()
        }
    }

    private fun playCurrentWithLibVLC(url: String = playbackUrl) {
        // URLs that SharedPlayerHolder reports as recently failed are not reopened; the error text
        // asks the user to go back or zap instead.
        if (SharedPlayerHolder.isRecentlyFailed(url)) {
            StreamLog.warn("PlayerActivity", "skipping recently-failed URL: ${StreamLog.maskUrl(url)}")
            binding.progressBar.visibility = View.GONE
            binding.tvError.text = "This stream failed recently.\nPress Back or zap to another channel."
            binding.tvError.visibility = View.VISIBLE
            return
        }
        // The overlay is prepared before waiting for the surface so the surface view is visible
        // and can be laid out; playback starts only once the surface is ready.
        val surface = prepareLibVLCOverlay()
        binding.progressBar.visibility = View.VISIBLE
        binding.tvError.visibility = View.GONE
        binding.tvError.text = "Opening stream with VLC…"
        applyLiveActionButtonVisibility()
        attachVlcWhenSurfaceReady(surface) {
            // The start timeout begins when the player is actually opened, so time spent waiting
            // for the surface is not counted.
            startVlcStartTimeout(url)
            // A catch-up rebase needs no start seek: the shifted URL already begins at the target.
            LibVLCPlayerHolder.play(
                context = this,
                url = url,
                surface = surface,
                onReady = PlayCurrentWithLibVlcStartTask(this@PlayerActivity, surface, url),
                onVideoReady = PlayCurrentWithLibVlcRebaseTask(this@PlayerActivity),
                onError = PlayCurrentWithLibVlcFailureTask(url, this@PlayerActivity),
                onEnd = PlayCurrentWithLibVlcNextTask(this@PlayerActivity),
            )
        }
    }

    /**
     * Shows the fixed vlcSurface from the layout with the controls overlay above it, and hides the
     * Media3 view.
     */
    private fun prepareLibVLCOverlay(): SurfaceView {
        val root = binding.root as FrameLayout
        val surface = binding.vlcSurface
        libVLCSurface = surface

        // The overlay is inflated and added to the root only the first time; later calls reuse it.
        val overlay = libVLCControlsOverlay ?: layoutInflater.inflate(AppR.layout.libvlc_player_overlay, root, false).also {
            it.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            root.addView(it)
            libVLCControlsOverlay = it
        }

        surface.visibility = View.VISIBLE
        surface.keepScreenOn = true
        overlay.visibility = View.VISIBLE
        binding.playerView.visibility = View.GONE
        // The bringToFront order sets the stacking: surface, then controls, then progress, error
        // and status text on top.
        surface.bringToFront()
        overlay.bringToFront()
        binding.progressBar.bringToFront()
        binding.tvError.bringToFront()
        binding.tvStatus.bringToFront()

        // Rebinding moves every control field to the overlay's views; from here on, listeners and
        // visibility updates target the LibVLC controls until switchToExoPlayer binds the
        // PlayerView again.
        bindControlViews(overlay)
        // Overlay play/pause goes through toggleVodPlayPause, which uses LibVLC while usingLibVLC
        // is set.
        playPauseView?.setOnClickListener { toggleVodPlayPause() }
        applyLiveActionButtonVisibility()
        showLiveOverlayTemporarily()
        return surface
    }

    /**
     * Seeks a VLC catch-up stream by reopening it at a shifted timeshift URL.
     */
    private fun rebaseVlcCatchupTo(targetMs: Long) {
        // Reopening at a shifted URL is the fallback when LibVLC does not seek in place; without a
        // shiftable URL the seek is abandoned and the bar is redrawn at the real position.
        val url = buildShiftedTimeshiftUrl(targetMs)
        if (url.isNullOrBlank()) {
            isVlcCatchupRebaseSeeking = false
            showToast(this, "This catch-up stream does not allow seeking")
            updateCatchupProgressUi()
            return
        }

        // Set before playCurrentWithLibVLC so the reopened stream keeps the seek UI up until its
        // first video frame finishes the rebase.
        isVlcCatchupRebaseSeeking = true
        stopCatchupProgressTicker()
        // The offset becomes the new origin for currentVlcCatchupDisplayPositionMs; a negative
        // target is clamped to 0.
        vlcCatchupRebaseOffsetMs = targetMs.coerceAtLeast(0L)
        updateCatchupProgressUi(vlcCatchupRebaseOffsetMs)
        binding.progressBar.visibility = View.VISIBLE
        binding.tvStatus.text = "Seeking…"
        binding.tvStatus.visibility = View.VISIBLE

        // The old stream is stopped first; failures while stopping are ignored so the new URL
        // still opens.
        try { LibVLCPlayerHolder.stop() } catch (_: Exception) {}
        StreamLog.info("PlayerActivity", "rebasing VLC catchup to ${formatPlaybackTime(vlcCatchupRebaseOffsetMs)} url=${StreamLog.maskUrl(url)}")
        playCurrentWithLibVLC(url)

        // If the rebase is still marked in progress after 4.5 seconds, it is finished anyway. The
        // flags are checked again because the user may have changed stream or engine in the
        // meantime.
        binding.playerView.postDelayed({
            if (streamType.equals("catchup", ignoreCase = true) && usingLibVLC && isVlcCatchupRebaseSeeking) {
                finishVlcCatchupRebaseSeek()
            }
        }, 4500)
    }

    private fun refreshLibVLCTrackButtons() {
        if (!usingLibVLC) return
        applyLiveActionButtonVisibility()
    }

    internal fun playNextVodLikeItem() {
        // With no next URL, nothing changes except a toast and the controller being shown.
        if (nextItemUrl.isBlank()) {
            showToast(this, "Next item is not available here")
            showControllerWithAutoHide()
            return
        }
        // Saves the position of the item being left before streamId and playbackUrl are replaced.
        savePlaybackPosition()
        playbackUrl = nextItemUrl
        // The next item's id is read from its URL (…/<id>.<ext>) so its position is not saved under
        // the previous item's id; without one it is 0, and nothing is saved.
        streamId = playbackUrl.substringBefore('?').substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0
        // A generic title is used when the next title is blank.
        playbackTitle = nextItemTitle.takeIf { it.isNotBlank() } ?: "Next programme"
        resumePosition = 0L
            // Example: queueIndex 1 in a three-item queue becomes 2; at the last index it stays
            // put, and syncNextFromQueue then clears the next item.
            if (queueIndex in queueUrls.indices) {
                // queueIndex is the current index; advance to the next one
                val nextIdx = queueIndex + 1
                if (nextIdx < queueUrls.size) {
                    queueIndex = nextIdx
                }
            }
        // The consumed next item is cleared before syncNextFromQueue refills it from the queue;
        // without a queue it stays empty.
        nextItemTitle = ""
        nextItemUrl = ""
        syncNextFromQueue()
        retryCount = 0
        tvTitle.text = playbackTitle
        binding.tvError.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        initPlayer(playbackUrl)
        showControllerWithAutoHide()
    }

    internal fun renderLiveEpgOverlay(response: EpgResponse?) {
        // Skips until both labels are bound, and always skips for non-live streams.
        if (!::tvEpgNowLabel.isInitialized || !::tvEpgNextLabel.isInitialized) return
        if (!streamType.equals("live", ignoreCase = true)) return
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        // Now is in Unix seconds, like the EPG timestamps, which are multiplied by 1000 only for
        // formatting.
        val now = System.currentTimeMillis() / 1000
        val listings = response?.epgListings?.sortedBy { it.startTimestamp } ?: emptyList()
        // The current programme is the one whose window contains now, with an entry flagged
        // nowPlaying == 1 as the fallback. Listings are sorted first, so next is the earliest
        // future start.
        val current = listings.firstOrNull { it.startTimestamp <= now && it.stopTimestamp > now }
            ?: listings.firstOrNull { it.nowPlaying == 1 }
        val next = listings.firstOrNull { it.startTimestamp > now }

        // Channel title on the first label; current and next programme on the second.
        tvEpgNowLabel.text = playbackTitle
        if (current != null) {
            val start = formatter.format(Date(current.startTimestamp * 1000))
            val end = formatter.format(Date(current.stopTimestamp * 1000))
            tvEpgNextLabel.text = "${current.decodedTitle()}     $start ~ $end"
        } else {
            // No current entry, including a null response, shows the loading text; the next
            // programme line is appended only when a future entry exists.
            tvEpgNextLabel.text = "EPG loading…"
        }
        if (next != null) {
            val start = formatter.format(Date(next.startTimestamp * 1000))
            val end = formatter.format(Date(next.stopTimestamp * 1000))
            tvEpgNextLabel.append("\n${next.decodedTitle()}     $start ~ $end")
        }
    }

    private fun restartCurrentVodLikeItem() {
        if (streamType.equals("live", ignoreCase = true)) return
        player?.run {
            seekTo(0)
            playWhenReady = true
            play()
            showControllerWithAutoHide()
        }
    }

    private fun savePlaybackPosition() {
        val type = streamType.lowercase()
        // Live and catch-up items have no resume, and items without a positive id are skipped.
        if (streamId <= 0 || type == "live" || type == "catchup") return
        // Reads the position from whichever engine is active; a Media3 exception counts as 0.
        val position = if (usingLibVLC) LibVLCPlayerHolder.currentTimeMs() else try { player?.currentPosition ?: 0L } catch (e: Exception) { 0L }
        // Positions up to RESUME_MIN_MS are not saved, so barely started items are not recorded.
        if (position <= RESUME_MIN_MS) return 
        val watchHistoryDao = XStreamApp.instance.watchHistoryDao
        // Fields are copied into locals before the launch, so the write uses the values of the
        // item being left even if the session moves on.
        val title = playbackTitle
        val id = streamId
        val poster = playbackPoster
        // File extension of the URL path, ignoring the query string
        val ext = playbackUrl.substringBefore('?').substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 8 } ?: ""
        // Example: a path ending "movie.mkv?token=1" gives ext "mkv"; no extension, or one longer
        // than eight characters, is stored as empty. The write runs in the application scope, so
        // destroying this activity does not cancel it.
        XStreamApp.instance.appScope.launch { watchHistoryDao.savePosition(id, type, title, poster, ext, position) }
    }

    private fun scheduleChannelStep(direction: Int) {
        // Each press cancels the pending step and posts a new one, so presses less than 80 ms
        // apart give a single one-channel step in the direction of the last press.
        zapDebounceRunnable?.let { zapDebounceHandler.removeCallbacks(it) }
        zapDebounceRunnable = Runnable{ zapToAdjacentChannel(direction) }
        zapDebounceHandler.postDelayed(zapDebounceRunnable!!, ZAP_DEBOUNCE_MS)
    }

    internal fun searchOnlineSubtitles() {
        // Example: "Show S02E05" gives season 2 and episode 5; titles without the pattern pass
        // null for both.
        val seasonEpisode = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE).find(playbackTitle)
        val season = seasonEpisode?.groupValues?.getOrNull(1)?.toIntOrNull()
        val episode = seasonEpisode?.groupValues?.getOrNull(2)?.toIntOrNull()
        val preferencesRepository = XStreamApp.instance.preferencesRepository
        lifecycleScope.launch { SubtitleSearchJob(preferencesRepository, this@PlayerActivity, season, episode)() }
    }

    private fun seekVodBy(deltaMs: Long) {
        val isCatchup = streamType.equals("catchup", ignoreCase = true)
        // On LibVLC, catch-up is always allowed because it can fall back to rebasing, while other
        // streams need LibVLC to report that they are seekable.
        if (usingLibVLC) {
            if (!isCatchup && !LibVLCPlayerHolder.isSeekable()) {
                CommonUtils.showToast(this, "This stream is not seekable")
                showControllerWithAutoHide()
                return
            }
            val catchupDuration = if (isCatchup) catchupDurationMs() else 0L
            val knownDuration = LibVLCPlayerHolder.lengthMs()
            // Upper bound: the event duration for catch-up, else LibVLC's length, else unbounded.
            val maxDuration = when {
                isCatchup && catchupDuration > 0L -> catchupDuration
                knownDuration > 0L -> knownDuration
                else -> Long.MAX_VALUE
            }
            // Catch-up positions are event-relative and include the rebase offset; the target is
            // clamped into the allowed range.
            val current = if (isCatchup) currentVlcCatchupDisplayPositionMs() else LibVLCPlayerHolder.currentTimeMs()
            val targetMs = (current + deltaMs).coerceIn(0L, maxDuration)
            if (isCatchup) {
                seekVlcCatchupTo(targetMs, current)
            } else if (!LibVLCPlayerHolder.seekToMs(targetMs)) {
                CommonUtils.showToast(this, "This stream does not allow seeking")
            }
            showControllerWithAutoHide()
            return
        }

        // On Media3, ExoPlayer's duration wins when known; C.TIME_UNSET is excluded because it
        // marks an unknown duration.
        val p = player ?: return
        val duration = p.duration
        val catchupDuration = if (isCatchup) catchupDurationMs() else 0L
        val maxDuration = when {
            duration > 0L && duration != C.TIME_UNSET -> duration
            catchupDuration > 0L -> catchupDuration
            else -> Long.MAX_VALUE
        }
        val targetMs = (p.currentPosition + deltaMs).coerceIn(0L, maxDuration)
        // Catch-up seeks keep playing after the jump and redraw the bar at once. 180 ms later,
        // play is requested again and the bar refreshed, unless the stream type or engine has
        // changed.
        if (isCatchup) {
            p.playWhenReady = true
            forceCatchupSeekControlsEnabled()
        }
        p.seekTo(targetMs)
        if (isCatchup) {
            updateCatchupProgressUi(targetMs)
            p.play()
            binding.playerView.postDelayed({
                if (streamType.equals("catchup", ignoreCase = true) && !usingLibVLC) {
                    player?.playWhenReady = true
                    player?.play()
                    updateCatchupProgressUi()
                    forceCatchupSeekControlsEnabled()
                }
            }, 180L)
        }
        showControllerWithAutoHide()
    }

    private fun seekVlcCatchupTo(targetMs: Long, currentDisplayMs: Long) {
        val totalDuration = catchupDurationMs()
        val clampedTarget = if (totalDuration > 0L) targetMs.coerceIn(0L, totalDuration) else targetMs.coerceAtLeast(0L)

        // Seek relative to the current rebase offset; if VLC refuses the seek, rebase the stream at the target instead.
        val relativeSeek = (clampedTarget - vlcCatchupRebaseOffsetMs).coerceAtLeast(0L)
        // Example: offset 600,000, target 900,000 and event length 3,600,000 seek LibVLC to
        // 300,000 within a remaining length of 3,000,000. Targets before the offset clamp to 0 of
        // the current URL.
        val relativeDuration = maxOf(0L, totalDuration - vlcCatchupRebaseOffsetMs)
        val seekAccepted = LibVLCPlayerHolder.seekToMsSmart(relativeSeek, relativeDuration)
        // If LibVLC rejects the relative seek, the stream is reopened at the target instead.
        if (!seekAccepted) {
            rebaseVlcCatchupTo(clampedTarget)
            return
        }

        updateCatchupProgressUi(clampedTarget)
        // Storing the target lets the delayed check below tell whether a newer seek has replaced
        // this one.
        pendingVlcSeekFromMs = currentDisplayMs
        pendingVlcSeekTargetMs = clampedTarget
        // Check once the seek has settled; rebase if playback neither reached the target nor moved far toward it.
        binding.playerView.postDelayed({
            if (!streamType.equals("catchup", ignoreCase = true)) return@postDelayed
            if (!usingLibVLC) return@postDelayed
            if (pendingVlcSeekTargetMs != clampedTarget) return@postDelayed

            val current = currentVlcCatchupDisplayPositionMs()
            // A seek is accepted if playback is within 8 seconds of the target, or has moved more
            // than 10 seconds from the start point toward it; otherwise the stream is rebased.
            // Example: from 600,000 to 630,000, landing at 605,000 is 25 s off and moved only 5 s,
            // so the stream is rebased.
            val reachedTarget = abs(current - clampedTarget) <= 8_000L
            val ignoredSilentSeek =
                (clampedTarget > currentDisplayMs && current > currentDisplayMs + 10_000L) ||
                (clampedTarget < currentDisplayMs && current < currentDisplayMs - 10_000L)

            if (!reachedTarget && !ignoredSilentSeek) {
                rebaseVlcCatchupTo(clampedTarget)
            } else {
                updateCatchupProgressUi(current)
            }
            forceCatchupSeekControlsEnabled()
        }, 900L)
    }

    private fun setupCatchupTimeBarScrubbing() {
        // One shared listener: the time bar keeps its listeners in a set, so binding the same views
        // again does not add a second seek per scrub.
        catchupTimeBar?.addListener(catchupScrubListener)
    }

    /**
     * Scrub start and move only redraw the bar and labels; the seek happens once on release, and a
     * cancelled scrub does not seek.
     */
    private val catchupScrubListener = object : TimeBar.OnScrubListener {
        override fun onScrubStart(timeBar: TimeBar, position: Long) {
            if (streamType.equals("catchup", ignoreCase = true)) updateCatchupProgressUi(position)
        }
        override fun onScrubMove(timeBar: TimeBar, position: Long) {
            if (streamType.equals("catchup", ignoreCase = true)) updateCatchupProgressUi(position)
        }
        override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
            if (streamType.equals("catchup", ignoreCase = true) && !canceled) {
                // LibVLC seeks through seekVlcCatchupTo, which may rebase; Media3 seeks directly
                // and resumes playing.
                if (usingLibVLC) seekVlcCatchupTo(position, currentVlcCatchupDisplayPositionMs())
                else {
                    player?.seekTo(position)
                    player?.playWhenReady = true
                    player?.play()
                }
                updateCatchupProgressUi(position)
                forceCatchupSeekControlsEnabled()
                showControllerWithAutoHide()
            }
        }
    }

    private fun setupControlButtons() {
        // The track dialogs get the Media3 player, the engine flag and, for audio, the container
        // type found in initPlayer.
        btnAudioTrack.setOnClickListener { trackDialogs.showAudioTrackDialog(player, usingLibVLC, lastMediaType) }
        btnSubtitle.setOnClickListener {
            val isVod = streamType.equals("vod", ignoreCase = true) || streamType.equals("series", ignoreCase = true)
            // Online subtitle search is offered only for VOD and series; other types pass null.
            val callback: (() -> Unit)? = if (isVod) ({ searchOnlineSubtitles() }) else null
            trackDialogs.showSubtitleTrackDialog(player, usingLibVLC, callback)
        }
        btnAspectRatio.setOnClickListener{ cycleAspectRatio() }
        // The engine dialog offers switching to ExoPlayer, switching to LibVLC, or handing off to
        // another app.
        btnExternalPlayer.setOnClickListener { trackDialogs.showPlayerEngineDialog(usingLibVLC, { switchToExoPlayer() }, { switchToLibVLC() }, { openInExternalPlayer() }) }
        btnSleepTimer?.setOnClickListener { showSleepTimerDialog() }
        btnSpeed?.setOnClickListener      { showSpeedDialog() }
        btnPip?.setOnClickListener        { enterPipMode() }

        // The long-press touch handling is applied to every action button that exists in the
        // current layout.
        listOf(btnAudioTrack, btnSubtitle, btnAspectRatio, btnExternalPlayer, btnSleepTimer, btnSpeed, btnPip)
            .filterNotNull().forEach { it.setupLongPressTouch() }

        // Live streams follow the expanded/collapsed state. Other types show a fixed set, with PiP
        // hidden below API 26 and on leanback devices.
        if (streamType.equals("live", ignoreCase = true)) {
            applyLiveActionButtonVisibility()
        } else {
            val showSubtitle = streamType.equals("vod", ignoreCase = true) || streamType.equals("series", ignoreCase = true)
            btnAudioTrack.visibility    = View.GONE
            btnSubtitle.visibility      = if (showSubtitle) View.VISIBLE else View.GONE
            btnAspectRatio.visibility   = View.VISIBLE
            btnExternalPlayer.visibility= View.VISIBLE
            btnSleepTimer?.visibility   = View.VISIBLE
            btnSpeed?.visibility        = View.VISIBLE
            btnPip?.visibility          = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) View.GONE else View.VISIBLE
        }
    }

    private fun setupTransportButtonActions() {
        // Live streams get no transport buttons wired. For other types, previous restarts VOD
        // items and next plays the queued item, while on catch-up both move between events.
        if (streamType.equals("live", ignoreCase = true)) return
        btnRewind?.setOnClickListener   { seekVodBy(-VOD_SEEK_MS) }
        btnForward?.setOnClickListener  { seekVodBy(VOD_SEEK_MS) }
        // Catch-up clicks re-enable the buttons before navigating, so they stay usable during the
        // reload.
        btnPrevItem?.setOnClickListener { if (streamType.equals("catchup", ignoreCase = true)) { applyCatchupPrevNextButtonState(); playAdjacentCatchupEvent(-1) } else restartCurrentVodLikeItem() }
        btnNextItem?.setOnClickListener { if (streamType.equals("catchup", ignoreCase = true)) { applyCatchupPrevNextButtonState(); playAdjacentCatchupEvent(1) } else playNextVodLikeItem() }
    }

    private fun setupVodSeekBarFocus() {
        // Makes the time bar a D-pad focus target; gaining focus highlights it and keeps the
        // controller showing.
        val timeBar = timeBarView ?: return
        timeBar.isFocusable = true
        timeBar.isFocusableInTouchMode = true

        timeBar.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            v.isActivated = hasFocus
            if (hasFocus) showControllerWithAutoHide()
        }

        // Key presses on the focused time bar go through the VOD seek handling.
        timeBar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Only key-down events reach handleVodSeekKeys, so each press acts once; other
                // actions return false.
                handleVodSeekKeys(keyCode, event)
        }

    }

    /**
     * An explicit "exo" or "vlc" preference wins over the live and catch-up flags and over the
     * per-stream LibVLC preference.
     */
    private fun shouldUseLibVLCForCurrentStream(isLive: Boolean, isCatchup: Boolean): Boolean = when {
        // Example: under "auto", a VOD item uses Media3 unless this streamId was switched to
        // LibVLC earlier, while a live channel always uses LibVLC.
        preferredPlayerEngine == "exo" -> false
        preferredPlayerEngine == "vlc" -> true
        isLive || isCatchup || isLibVLCPreferred(streamId) -> true
        else -> false
    }

    // Show the controls overlay and restart the fade timer
    private fun showControllerWithAutoHide() {
        // LibVLC has no built-in controller, so its overlay is shown and a hide is scheduled after
        // LIVE_OVERLAY_TIMEOUT_MS, replacing any earlier one; Media3 uses the PlayerView timeout
        // set in onCreate.
        if (usingLibVLC) {
            libVLCControlsOverlay?.visibility = View.VISIBLE
            libVLCControlsOverlay?.alpha = 1f
            vlcHideHandler.removeCallbacks(vlcHideRunnable)
            vlcHideHandler.postDelayed(vlcHideRunnable, LIVE_OVERLAY_TIMEOUT_MS)
        } else {
            binding.playerView.showController()
        }
    }

    internal fun showLiveOverlayTemporarily() {
        // For live streams, any pending auto-hide and catch-up button burst are cancelled, the
        // controls shown and a fresh hide scheduled, so each key press extends the overlay by the
        // full timeout.
        if (streamType.equals("live", ignoreCase = true)) {
            liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
            catchupButtonHandler.removeCallbacks(catchupButtonRefreshRunnable)
            if (usingLibVLC) {
                libVLCControlsOverlay?.visibility = View.VISIBLE
                libVLCControlsOverlay?.alpha = 1f
            } else if (::binding.isInitialized) {
                showControllerWithAutoHide()
            }
            liveOverlayHandler.postDelayed(hideLiveOverlayRunnable, LIVE_OVERLAY_TIMEOUT_MS)
        }
        else if (usingLibVLC) {
            // Non-live LibVLC sessions use the VLC auto-hide; non-live Media3 sessions are left to
            // the controller.
            showControllerWithAutoHide()
        }
    }

    private fun showSleepTimerDialog() {
        // options and minutes are parallel arrays. The cancel label, added only while a timer
        // runs, sits at index 5, past the end of minutes, so choosing it cancels the timer.
        val options = arrayOf("15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes")
        val minutes = intArrayOf(15, 30, 60, 90, 120)
        val active = sleepRunnable != null
        val labels = if (active) {
            (options.toList() + "Cancel timer ($sleepMinutesRemaining min left)").toTypedArray()
        } else {
            options
        }
        trackDialogs.showTvChoiceDialog(
            title = "Sleep Timer",
            labels = labels,
            checkedIndex = 0
        ) { idx ->
            if (idx < minutes.size) {
                startSleepTimer(minutes[idx])
            } else {
                cancelSleepTimer()
            }
        }
    }

    // ── PLAYBACK SPEED ────────────────────────────────────────

    private fun showSpeedDialog() {
        // Labels use the same whole-number formatting as the speed toast, and the current speed is
        // marked with a check.
        val labels = speedOptions.mapIndexed { i, v ->
            val base = if (v == v.toLong().toFloat()) "${v.toLong()}x" else "${v}x"
            if (i == currentSpeedIndex) "$base  ✓" else base
        }.toTypedArray()

        trackDialogs.showTvChoiceDialog(
            title = "Playback Speed",
            labels = labels,
            checkedIndex = currentSpeedIndex
        ) { idx ->
            currentSpeedIndex = idx
            applyPlaybackSpeed()
        }
    }

    // Wall-clock startup timeout
    private fun startBufferTimeout() {
        // Captures the URL and the shared player's zap id when scheduling, so a timeout that fires
        // after a zap or URL change does nothing; a failing zap-id lookup is stored as -1.
        cancelBufferTimeout()
        val urlAtSchedule = playbackUrl
        val zapAtSchedule = try { SharedPlayerHolder.getZapId() } catch (_: Exception) { -1 }
        bufferTimeoutRunnable = Runnable {
            if (urlAtSchedule != playbackUrl || !SharedPlayerHolder.isCurrentZap(zapAtSchedule)) return@Runnable
            // After 12 seconds without STATE_READY, a synthetic timeout error goes through
            // handlePlaybackError and is retried or given up on like a real network timeout.
            if (!hasReachedReady) {
                StreamLog.warn("PlayerActivity", "buffer timeout fired — no data after ${BUFFER_TIMEOUT_MS}ms")
                val e = PlaybackException(
                    "Stream timeout — no data received",
                    null,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                )
                handlePlaybackError(e)
            }
        }
        bufferTimeoutHandler.postDelayed(bufferTimeoutRunnable!!, BUFFER_TIMEOUT_MS)
    }

    // updates the catchup's seekbar onscreen
    internal fun startCatchupProgressTicker() {
        // Removes any queued tick first, so repeated calls keep one ticker; it draws once right
        // away and then every 500 ms.
        if (!streamType.equals("catchup", ignoreCase = true)) return

        catchupProgressHandler.removeCallbacks(catchupProgressRunnable)
        updateCatchupProgressUi()
        forceCatchupSeekControlsEnabled()
        catchupProgressHandler.postDelayed(catchupProgressRunnable, 500L)
    }

    // bringing live EPG current channel
    private fun startLiveEpgOverlay() {
        // Runs only for live channels with a known id: cached EPG is drawn first, a refresh is
        // requested, and the flow collector redraws as data arrives.
        if (streamType.equals("live", true) && streamId > 0) {
            val vm = (application as XStreamApp).sharedHomeViewModel() ?: return
            val myStreamId = streamId

            // Cancels the previous channel's collector, so only one runs at a time.
            liveEpgJob?.cancel()

            // Update the logo immediately on zap
            updateChannelLogo()

            // Show cached data immediately if we have it
            val cached = vm.epgData.value[myStreamId]
            renderLiveEpgOverlay(cached)

            // Request fresh data for this channel
            vm.loadEpgForChannel(myStreamId)

            // Render fresh results as they arrive
            liveEpgJob = lifecycleScope.launch {
                // Redraws only while streamId is still the channel this job started for; a zap
                // replaces the job, and this check covers the moment in between.
                vm.epgData.collect { epgMap ->
                    epgMap[myStreamId]?.let { resp ->
                        if (streamId == myStreamId) renderLiveEpgOverlay(resp)
                    }
                }
            }
        }
    }

    // Tick message down "Buffering... Ns" so user knows app is alive
    private fun startLoadingTick() {
        cancelLoadingTick()
        // Stages go by whole elapsed seconds: 0–2 show "Loading…", 3–7 show the seconds, and 8 or
        // more add longer text, with a retry note for non-live streams. Example: 5.9 s elapsed
        // shows "Buffering… 5s".
        loadingTickRunnable = object : Runnable {
            override fun run() {
                // Besides cancelLoadingTick, the tick also stops itself once the stream is ready.
                if (hasReachedReady) return
                val elapsedSec = (System.currentTimeMillis() - loadingStartMs) / 1000
                val msg = when {
                    elapsedSec < 3 -> "Loading…"
                    elapsedSec < 8 -> "Buffering… ${elapsedSec}s"
                    else -> buildString {
                        append("Buffering stream… ").append(elapsedSec).append("s")
                        if (!streamType.equals("live", ignoreCase = true)) {
                            append("\nIf this stalls, the player will retry safely.")
                        }
                    }
                }
                binding.loadingText.text = msg
                binding.loadingText.visibility = View.VISIBLE
                loadingTickHandler.postDelayed(this, LOADING_TICK_MS)
            }
        }
        loadingTickHandler.postDelayed(loadingTickRunnable!!, LOADING_TICK_MS)
    }

    internal fun startSleepTimer(minutes: Int) {
        // Any running timer is replaced, and the icon stays tinted while a timer is active.
        cancelSleepTimer()
        sleepMinutesRemaining = minutes
        CommonUtils.showToast(this, "Sleep timer: $minutes minutes")
        btnSleepTimer?.setColorFilter(
            Color.parseColor("#E8922A"),
            PorterDuff.Mode.SRC_IN
        )

        sleepRunnable = Runnable {
            // Runs once per minute. Example: a 15-minute timer reaches 0 on the 15th run, with
            // warnings when 5, 2 and 1 minutes remain; at 0 it stops the active engine and
            // finishes the activity.
            sleepMinutesRemaining--
            if (sleepMinutesRemaining <= 0) {
                CommonUtils.showToast(this@PlayerActivity, "Sleep timer — goodnight!", true)
                if (usingLibVLC) LibVLCPlayerHolder.stop() else getPlayer()?.stop()
                sleepRunnable = null
                finish()
            } else {
                if (sleepMinutesRemaining == 5 ||
                    sleepMinutesRemaining == 2 ||
                    sleepMinutesRemaining == 1) {
                    CommonUtils.showToast(this@PlayerActivity,
                        "Sleep in $sleepMinutesRemaining min")
                }
                sleepHandler.postDelayed(sleepRunnable!!, 60_000L)
            }
        }
        sleepHandler.postDelayed(sleepRunnable!!, 60_000L)
    }

    // ══════════════════════════════════════════════════════════
    // LIBVLC INITIALIZATION
    // ══════════════════════════════════════════════════════════

    // Keeps the user from waiting on a blank screen if LibVLC never starts playing
    private fun startVlcStartTimeout(targetUrl: String) {
        cancelVlcStartTimeout()
        // If LibVLC is still not playing the same URL after 15 seconds, the URL is recorded as
        // failed, LibVLC stopped and a message shown in place of the spinners. A zap or engine
        // switch in between makes it do nothing.
        vlcStartTimeoutRunnable = Runnable {
            if (usingLibVLC && targetUrl == playbackUrl && !LibVLCPlayerHolder.isPlaying()) {
                StreamLog.warn("PlayerActivity", "LibVLC start timeout for ${StreamLog.maskUrl(targetUrl)}")
                SharedPlayerHolder.recordFailure(targetUrl)
                try { LibVLCPlayerHolder.stop() } catch (_: Exception) {}
                binding.loadingIndicator.visibility = View.GONE
                binding.bufferingIndicator.visibility = View.GONE
                binding.loadingText.text = "VLC is still waiting for this stream.\nPress Back or zap to another channel."
                binding.loadingText.visibility = View.VISIBLE
            }
        }
        vlcStartTimeoutHandler.postDelayed(vlcStartTimeoutRunnable!!, VLC_START_TIMEOUT_MS)
    }

    private fun stopCatchupProgressTicker() {
        catchupProgressHandler.removeCallbacks(catchupProgressRunnable)
    }

    // ══════════════════════════════════════════════════════════
    // ENGINE SWITCHING (ExoPlayer ↔ LibVLC)
    // ══════════════════════════════════════════════════════════

    @UnstableApi
    fun switchToExoPlayer() {
        // Does nothing when already on Media3.
        if (!usingLibVLC) return
        StreamLog.info("PlayerActivity", "switching back to ExoPlayer")

        // Capture position before stopping VLC
        if (!streamType.equals("live", ignoreCase = true) &&
            !streamType.equals("catchup", ignoreCase = true)) {
            // Positions carry over only for VOD and series, and only above RESUME_MIN_MS;
            // initPlayer then passes resumePosition to the shared player.
            val vlcPos = LibVLCPlayerHolder.currentTimeMs()
            if (vlcPos > RESUME_MIN_MS) resumePosition = vlcPos
        }

        // Clears this stream's LibVLC preference, so under "auto" a VOD or series item starts on
        // Media3 next time.
        setLibVLCPreferred(streamId, false)

        LibVLCPlayerHolder.stop()
        libVLCSurface?.visibility = View.GONE
        libVLCControlsOverlay?.visibility = View.GONE

        binding.playerView.visibility = View.VISIBLE
        // Controls are rebound to the PlayerView before initPlayer, so the lateinit fields stop
        // pointing at the hidden overlay.
        bindControlViews(binding.playerView)

        usingLibVLC = false

        SharedPlayerHolder.attach(binding.playerView)
        initPlayer(playbackUrl)

        CommonUtils.showToast(this, "Switched to ExoPlayer")
    }

    fun switchToLibVLC() {
        // Does nothing when already on LibVLC. The buffer timeout and loading tick belong to
        // Media3 and are cancelled so they cannot raise an error after the switch.
        if (usingLibVLC) return
        StreamLog.info("PlayerActivity", "switching to LibVLC for url=${StreamLog.maskUrl(playbackUrl)}")

        // Cancel ExoPlayer-specific work before switching surfaces.
        cancelBufferTimeout()
        cancelLoadingTick()

        // Capture ExoPlayer position for resume if not live
        if (!streamType.equals("live", ignoreCase = true) &&
            !streamType.equals("catchup", ignoreCase = true)) {
            val exoPos = try { getPlayer()?.currentPosition ?: 0L } catch (_: Exception) { 0L }
            if (exoPos > RESUME_MIN_MS) resumePosition = exoPos
        }

        // Media3 is stopped before the overlay is built and usingLibVLC set; the per-stream
        // preference is then remembered, so later initPlayer calls choose LibVLC for this id under
        // "auto".
        SharedPlayerHolder.pauseAndStop()
        prepareLibVLCOverlay()
        usingLibVLC = true

        setLibVLCPreferred(streamId, true)

        playCurrentWithLibVLC(playbackUrl)

        if (!streamType.equals("live", ignoreCase = true)) {
            CommonUtils.showToast(this, "Switched to LibVLC")
        }
    }

    /**
     * Example: with three URLs and queueIndex 1, the next item is index 2; at index 2 it is
     * cleared. A titles list shorter than the URLs gives a blank title, and an empty queue or a
     * negative index leaves the next item untouched.
     */
    private fun syncNextFromQueue() {
        if (queueUrls.isEmpty() || queueIndex < 0) return
        val nextIdx = queueIndex + 1
        if (nextIdx < queueUrls.size) {
            nextItemUrl = queueUrls[nextIdx]
            nextItemTitle = if (nextIdx < queueTitles.size) queueTitles[nextIdx] else ""
        } else {
            nextItemUrl = ""
            nextItemTitle = ""
        }
    }

    private fun toggleLiveActionButtons() {
        // When expanding, focus moves to the audio button so the D-pad can reach the revealed
        // buttons.
        if (!streamType.equals("live", ignoreCase = true)) return
        liveActionsExpanded = !liveActionsExpanded
        applyLiveActionButtonVisibility()
        showLiveOverlayTemporarily()
        if (liveActionsExpanded) btnAudioTrack.requestFocus()
    }

    private fun toggleVodPlayPause() {
        if (usingLibVLC) {
            LibVLCPlayerHolder.playPauseToggle()
        } else {
            val player = getPlayer() ?: return
            if (player.isPlaying) player.pause() else player.play()
        }
        showControllerWithAutoHide()
    }

    private fun updateCatchupProgressUi(positionOverrideMs: Long? = null) {
        if (!streamType.equals("catchup", ignoreCase = true)) return
        // While a rebase is pending, only explicit positions are drawn, so the bar keeps the seek
        // target while the stream reopens.
        if (isVlcCatchupRebaseSeeking && positionOverrideMs == null) return
        val eventDurationMs = catchupDurationMs()
        // Duration is the engine's own length if positive and known, else the event length; with
        // neither, nothing is drawn.
        val durationMs = when {
            usingLibVLC -> LibVLCPlayerHolder.lengthMs()
            else        -> getPlayer()?.duration ?: 0L
        }.takeIf { it > 0 && it != C.TIME_UNSET } ?: eventDurationMs.takeIf { it > 0 } ?: return
        val posMs = (positionOverrideMs ?: when {
                usingLibVLC -> currentVlcCatchupDisplayPositionMs()
                else        -> getPlayer()?.currentPosition ?: 0L
            }).coerceIn(0L, durationMs)
        // Media3 shows buffered progress, clamped to the duration and never below the position;
        // LibVLC shows no buffered progress beyond the position.
        val bufferedMs = when {
            usingLibVLC -> posMs
            else -> maxOf(
                posMs,
                (getPlayer()?.bufferedPosition ?: posMs).coerceAtMost(durationMs)
            )
        }

        catchupTimeBar?.let { bar ->
            bar.setDuration(durationMs)
            bar.setPosition(posMs)
            bar.setBufferedPosition(bufferedMs)
        }
        // Both labels use formatPlaybackTime, so long events show hours and short ones only
        // minutes and seconds.
        tvPositionLabel?.text = formatPlaybackTime(posMs)
        tvDurationLabel?.text = formatPlaybackTime(durationMs)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Channel logo
    // ─────────────────────────────────────────────────────────────────────────
    private fun updateChannelLogo() {
        if (!::ivChannelLogo.isInitialized) return
        // Only shown for live (not catchup/vod).
        val isLive = streamType.equals("live", ignoreCase = true)
        if (!isLive) {
            ivChannelLogo.visibility = View.GONE
            return
        }
        // Clears any tint left on the view so the loaded logo keeps its own colours.
        ivChannelLogo.clearColorFilter()
        ivChannelLogo.imageTintList = null
        // With no poster from the intent, the icon of the live stream with this streamId in the
        // shared view model is used and stored in playbackPoster.
        if (playbackPoster.isBlank()) {
            playbackPoster = (application as XStreamApp)
                .sharedHomeViewModel()
                ?.liveStreams?.value?.data
                ?.find { it.streamId == streamId }
                ?.streamIcon ?: playbackPoster
        }
        if (playbackPoster.isNotBlank()) {
            ivChannelLogo.visibility = View.VISIBLE
            Glide.with(this)
                .load(playbackPoster)
                .placeholder(AppR.drawable.ic_mono_channel_list)
                .error(AppR.drawable.ic_mono_channel_list)
                .fitCenter()
                .into(ivChannelLogo)
        } else {
            // With no logo at all, the placeholder icon is shown rather than the view being
            // hidden.
            ivChannelLogo.visibility = View.VISIBLE
            ivChannelLogo.setImageResource(AppR.drawable.ic_mono_channel_list)
        }
    }

    /**
     * Uses the same acceptance rules as the check in seekVlcCatchupTo, waiting 1.2 s and comparing
     * the raw LibVLC time; when the seek is not accepted it shows only a toast and does not
     * rebase.
     */
    private fun verifyVlcCatchupSeek(fromMs: Long, targetMs: Long) {
        if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return
        pendingVlcSeekFromMs = fromMs
        pendingVlcSeekTargetMs = targetMs
        binding.playerView.postDelayed({
            if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return@postDelayed
            if (pendingVlcSeekTargetMs != targetMs) return@postDelayed
            val posMs = LibVLCPlayerHolder.currentTimeMs()
            val nearTarget = abs(posMs - targetMs) <= 8_000L
            val forwardMoved = targetMs > fromMs && posMs > fromMs + 10_000L
            val backwardMoved = targetMs < fromMs && posMs < fromMs - 10_000L
            if (!nearTarget && !forwardMoved && !backwardMoved) {
                showToast("This catch-up stream does not allow seeking")
            }
            updateCatchupProgressUi(posMs)
            forceCatchupSeekControlsEnabled()
        }, 1_200L)
    }

    /** Switches a live stream to the next (direction > 0) or previous channel. */
    private fun zapToAdjacentChannel(direction: Int) {
        if (!streamType.equals("live", ignoreCase = true)) return
        try {
            val model = (application as XStreamApp).sharedHomeViewModel() ?: return
            // Null at either end of the channel list only shows a toast.
            val nextChannel = if (direction > 0) {
                model.getNextLiveChannel(streamId)
            } else {
                model.getPrevLiveChannel(streamId)
            }
            if (nextChannel == null) {
                showToast(if (direction > 0) "Last channel" else "First channel")
                return
            }
            // A channel without a URL is skipped quietly, before any session field changes.
            val url = model.getLiveStreamUrl(nextChannel.streamId) ?: return
            streamId = nextChannel.streamId
            playbackTitle = nextChannel.name ?: ""
            playbackPoster = nextChannel.streamIcon ?: ""
            playbackUrl = url
            // Resets the per-attempt state, so retries, readiness and the collapsed controls start
            // fresh for the new channel.
            retryCount = 0
            hasReachedReady = false
            liveActionsExpanded = false
            tvTitle.text = playbackTitle
            // Called after streamId changes, so the EPG collector and the logo use the new
            // channel.
            startLiveEpgOverlay()
            binding.errorOverlay.setOnClickListener(null)
            binding.errorOverlay.visibility = View.GONE
            binding.progressCenter.visibility = View.VISIBLE
            StreamLog.info(
                "PlayerActivity",
                "D-pad${if (direction > 0) "\u2191" else "\u2193"} \u2192 \"$playbackTitle\""
            )
            // The channel is recorded in history as a live item together with its category.
            model.addToHistory(
                nextChannel.streamId,
                nextChannel.name ?: "",
                nextChannel.streamIcon ?: "",
                "live",
                categoryId = nextChannel.categoryId
            )
            showLiveOverlayTemporarily()
            initPlayer(url)
        } catch (e: Exception) {
            StreamLog.error("PlayerActivity", "D-pad zap failed", e)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // For live streams, up/down are handled here before the views see them, so they zap
        // instead of moving focus between visible buttons; key-up is consumed as well.
        if (streamType.equals("live", ignoreCase = true)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> return handleLiveDpadZapKey(event.keyCode, event)
                        KeyEvent.ACTION_UP   -> return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the screen on and hides the system bars for the whole session; the keep-on flag is
        // cleared in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        playbackUrl     = intent.getStringExtra(EXTRA_URL) ?: ""
        playbackTitle   = intent.getStringExtra(EXTRA_TITLE) ?: ""
        playbackPoster  = intent.getStringExtra(EXTRA_POSTER) ?: ""
        streamId        = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        streamType      = intent.getStringExtra(EXTRA_TYPE) ?: ""
        resumePosition  = intent.getLongExtra(EXTRA_RESUME_POS, 0L)
        nextItemTitle   = intent.getStringExtra(EXTRA_NEXT_TITLE) ?: ""
        nextItemUrl     = intent.getStringExtra(EXTRA_NEXT_URL) ?: ""
        queueUrls       = intent.getStringArrayListExtra(EXTRA_QUEUE_URLS) ?: arrayListOf()
        queueTitles     = intent.getStringArrayListExtra(EXTRA_QUEUE_TITLES) ?: arrayListOf()
        queueIndex      = intent.getIntExtra(EXTRA_QUEUE_INDEX, -1)
        // When a queue is present, the next item computed from it replaces the EXTRA_NEXT_URL
        // values read above.
        syncNextFromQueue()
        catchupEventStartTs = intent.getLongExtra(EXTRA_EVENT_START, 0L)
        catchupEventStopTs  = intent.getLongExtra(EXTRA_EVENT_STOP, 0L)
        vlcCatchupRebaseOffsetMs = 0L

        // Binds the controls before anything reads the lateinit fields.
        bindControlViews(binding.playerView)
        binding.playerView.controllerShowTimeoutMs = LIVE_OVERLAY_TIMEOUT_MS.toInt()
        binding.playerView.controllerAutoShow = true

        usingSharedPlayer = intent.getBooleanExtra(EXTRA_USE_SHARED, false)
        // Attached and listened to before the engine preference is read, so Media3 state reaches
        // uiListener from the start; initPlayer attaches again on each Media3 attempt.
        SharedPlayerHolder.attach(binding.playerView)
        SharedPlayerHolder.addListener(uiListener)

        applySubtitleStyle()
        startLiveEpgOverlay()
        applyCatchupPrevNextButtonState()
        showLiveOverlayTemporarily()

        // An empty URL shows a toast and ends the activity.
        if (playbackUrl.isNotEmpty()) {
            launchPlaybackWithPreferredEngine()
        } else {
            showToast("No stream URL provided")
            finish()
        }
    }

    override fun onDestroy() {
        // Stops every timer, handler callback and the EPG collector, saves the position, and then
        // releases the shared players.
        super.onDestroy()
        isHandlingError = false
        cancelBufferTimeout(); cancelLoadingTick(); cancelVlcStartTimeout()
        cancelSleepTimer()
        liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
        vlcHideHandler.removeCallbacks(vlcHideRunnable)
        catchupButtonHandler.removeCallbacks(catchupButtonRefreshRunnable)
        stopCatchupProgressTicker()
        liveEpgJob?.cancel(); liveEpgJob = null
        savePlaybackPosition()
        SharedPlayerHolder.removeListener(uiListener)
        SharedPlayerHolder.detach()
        // When finishing after a shared live launch, Media3 playback is left running; otherwise it
        // is stopped. When not finishing, the player is only detached.
        if (isFinishing) {
            val keepSharedPlayback =
                usingSharedPlayer && streamType.equals("live", ignoreCase = true)
            if (!keepSharedPlayback) {
                SharedPlayerHolder.pauseAndStop()
            }
        }
        if (usingLibVLC) {
            // For a shared live session LibVLC is detached rather than stopped; otherwise it is
            // stopped.
            if (usingSharedPlayer && streamType.equals("live", ignoreCase = true)) {
                LibVLCPlayerHolder.detach()
            } else {
                LibVLCPlayerHolder.stop()
            }
            libVLCSurface?.visibility = View.GONE
        }
        binding.aspectLabel.removeCallbacks(hideAspectLabel)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  KEY HANDLING
    // ─────────────────────────────────────────────────────────────────────────
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (streamType.equals("live", ignoreCase = true)) {
            if (event?.repeatCount ?: 0 > 0) return true   // ignore held keys
            when (keyCode) {
                // OK, Enter and Menu toggle the live action buttons instead of acting on the
                // focused view.
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MENU -> {
                    toggleLiveActionButtons()
                    return true
                }
                // Any D-pad movement shows the overlay
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> showLiveOverlayTemporarily()
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE -> showLiveOverlayTemporarily()
            }
            // Channel up/down keys zap through the same debounce as the D-pad.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP      -> { scheduleChannelStep(+1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN    -> { scheduleChannelStep(-1); return true }
                KeyEvent.KEYCODE_CHANNEL_UP   -> { scheduleChannelStep(+1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { scheduleChannelStep(-1); return true }
            }
        } else {
            // VOD / series / catchup seek keys
            if (handleVodSeekKeys(keyCode, event)) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The old item's position is saved before any field is overwritten.
        if (intent == null) return
        setIntent(intent)
        savePlaybackPosition()
        playbackTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        playbackUrl = intent.getStringExtra(EXTRA_URL) ?: ""
        // Poster and catch-up bounds keep their previous values when the new intent lacks them;
        // the other fields fall back to defaults.
        playbackPoster = intent.getStringExtra(EXTRA_POSTER) ?: playbackPoster
        streamType = intent.getStringExtra(EXTRA_TYPE) ?: ""
        streamId = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        resumePosition = intent.getLongExtra(EXTRA_RESUME_POS, 0L)
        nextItemTitle = intent.getStringExtra(EXTRA_NEXT_TITLE) ?: ""
        nextItemUrl = intent.getStringExtra(EXTRA_NEXT_URL) ?: ""
        queueUrls = intent.getStringArrayListExtra(EXTRA_QUEUE_URLS) ?: arrayListOf()
        queueTitles = intent.getStringArrayListExtra(EXTRA_QUEUE_TITLES) ?: arrayListOf()
        queueIndex = intent.getIntExtra(EXTRA_QUEUE_INDEX, -1)
        syncNextFromQueue()
        val prevStart = catchupEventStartTs
        catchupEventStartTs = intent.getLongExtra(EXTRA_EVENT_START, catchupEventStartTs)
        catchupEventStopTs = intent.getLongExtra(EXTRA_EVENT_STOP, catchupEventStopTs)
        // The rebase offset belongs to a single event, so it is reset only when the event start
        // changed.
        if (catchupEventStartTs != prevStart) {
            vlcCatchupRebaseOffsetMs = 0L
        }
        usingSharedPlayer = intent.getBooleanExtra(EXTRA_USE_SHARED, false)
        retryCount = 0
        liveActionsExpanded = false
        tvTitle.text = playbackTitle

        // Re-applies the live or non-live controller layout for the new type, using the PlayerView
        // as the root.
        applyLiveControllerMode(binding.playerView)

        binding.errorOverlay.visibility = View.GONE
        binding.loadingIndicator.visibility = View.VISIBLE
        startLiveEpgOverlay()
        applyCatchupPrevNextButtonState()
        showLiveOverlayTemporarily()

        if (playbackUrl.isNotEmpty()) {
            launchPlaybackWithPreferredEngine()
        } else {
            CommonUtils.showToast(this, "No stream URL provided")
        }
    }

    override fun onPause() {
        super.onPause()
        savePlaybackPosition()
        // Pauses Media3 only. A live stream taken over from the shared preview keeps playing, and
        // LibVLC is not paused here.
        if (!usingLibVLC && !(usingSharedPlayer && streamType.equals("live", ignoreCase = true))) {
            getPlayer()?.pause()
        }
    }

    override fun onPictureInPictureModeChanged(isInPiP: Boolean) {
        super.onPictureInPictureModeChanged(isInPiP)
        // Entering picture-in-picture hides the back button, title and action buttons; on leaving,
        // back, title and aspect are made visible again.
        btnBack.visibility = if (isInPiP) View.GONE else View.VISIBLE
        tvTitle.visibility = if (isInPiP) View.GONE else View.VISIBLE
        btnAudioTrack.visibility = if (isInPiP) View.GONE else btnAudioTrack.visibility
        btnSubtitle.visibility = if (isInPiP) View.GONE else btnSubtitle.visibility
        btnAspectRatio.visibility = if (isInPiP) View.GONE else View.VISIBLE
        btnSleepTimer?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
        btnSpeed?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
        btnPip?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
    }

    override fun onResume() {
        super.onResume()
        // Resumes Media3 on return and leaves LibVLC sessions as they are. The catch-up buttons
        // and ticker are re-armed here, and both return at once for other stream types.
        if (!usingLibVLC) {
            getPlayer()?.play()
        }
        applyCatchupPrevNextButtonState()
        startCatchupProgressTicker()
    }
    /**
     * userMessage is shown on screen, shortReason goes to the logs, and retryable decides whether
     * handlePlaybackError may retry a non-live stream.
     */
    private data class PlaybackErrorDetails(
        val userMessage: String,
        val shortReason: String,
        val retryable: Boolean
    )
}
