package com.vallador.player.ui.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.bumptech.glide.Glide
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.utils.StreamLog
import com.vallador.player.utils.showToast
import app.ui.binding.PlayerBinding
import kotlinx.coroutines.Job

@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: PlayerBinding

    private var playbackUrl      = ""
    private var playbackTitle    = ""
    private var playbackPoster   = ""
    private var streamId         = 0
    private var streamType       = ""
    private var resumePosition   = 0L
    private var retryCount       = 0
    private var hasReachedReady  = false
    private var isHandlingError  = false
    private var usingLibVLC      = false
    private var vlcCatchupRebaseOffsetMs = 0L
    private var isVlcCatchupRebaseSeeking = false
    private var usingSharedPlayer = false
    private var liveActionsExpanded = false

    /** Catch-up event bounds passed in with the intent. */
    private var catchupEventStartTs = 0L
    private var catchupEventStopTs  = 0L

    /** Last VLC catch-up seek, checked by [verifyVlcCatchupSeek]. */
    private var pendingVlcSeekTargetMs = 0L
    private var pendingVlcSeekFromMs   = 0L

    // ── Overlay auto-hide handler for live streams ──────────────
    private val liveOverlayHandler  = Handler(Looper.getMainLooper())
    private val hideLiveOverlayRunnable = Runnable {
        binding.playerView.hideController()
    }

    /**
     * Also used as the player view's controller timeout in onCreate.
     */
    private val LIVE_OVERLAY_TIMEOUT_MS = 10_000L

    // Queue support
    private var nextItemTitle = ""
    private var nextItemUrl   = ""
    private var queueUrls: ArrayList<String> = arrayListOf()
    private var queueTitles: ArrayList<String> = arrayListOf()
    private var queueIndex = -1

    private var libVLCControlsOverlay: View? = null
    private val vlcHideHandler   = Handler(Looper.getMainLooper())

    /** Fades out the VLC controls overlay, then hides it. */
    private val vlcHideRunnable  = Runnable {
        // Skipped if playback has moved off VLC or the activity is closing.
        if (usingLibVLC && !isFinishing) {
            libVLCControlsOverlay
                ?.animate()?.alpha(0f)?.setDuration(180L)
                ?.withEndAction {
                    // Focus is cleared before hiding, so D-pad focus is not left on a gone view.
                    libVLCControlsOverlay?.clearFocus()
                    libVLCControlsOverlay?.alpha = 0f
                    libVLCControlsOverlay?.visibility = View.GONE
                }?.start()
        }
    }

    private var libVLCSurface: android.view.SurfaceView? = null

    private var tvPositionLabel: android.widget.TextView? = null
    private var tvDurationLabel: android.widget.TextView? = null
    private var catchupTimeBar: androidx.media3.ui.DefaultTimeBar? = null

    private lateinit var tvTitle: TextView

    /** Live channel logo (see [updateChannelLogo]). */
    private lateinit var ivChannelLogo: ImageView

    /** Cancelled in [onDestroy]. */
    private var liveEpgJob: Job? = null

    private val catchupButtonHandler = Handler(Looper.getMainLooper())
    private val catchupButtonRefreshRunnable = object : Runnable {
        override fun run() {
            // Rescheduling stops on its own once the stream is no longer catch-up; otherwise it
            // refreshes every 2.5 s.
            if (!streamType.equals("catchup", ignoreCase = true)) return
            applyCatchupPrevNextButtonState()
            catchupButtonHandler.postDelayed(this, 2_500L)
        }
    }

    private val hideAspectLabel = Runnable {
        binding.aspectLabel.visibility = View.GONE
    }

    private val uiListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            binding.progressCenter.visibility = View.GONE
            StreamLog.error("PlayerActivity", "Player error: ${error.errorCode}", error)
        }
    }

    private fun updateCatchupProgressUi(positionOverrideMs: Long? = null) {
        if (!streamType.equals("catchup", ignoreCase = true)) return
        // While a VLC catch-up rebase seek is running, periodic refreshes are skipped so the bar
        // does not jump back; an explicit position override still goes through.
        if (isVlcCatchupRebaseSeeking && positionOverrideMs == null) return
        val requestedMs = catchupDurationMs()
        val durationMs = when {
            usingLibVLC -> LibVLCPlayerHolder.lengthMs()
            else        -> getPlayer()?.duration ?: 0L
        }.takeIf { it > 0 && it != C.TIME_UNSET } ?: requestedMs.takeIf { it > 0 } ?: return
        val posMs = (positionOverrideMs ?: when {
                usingLibVLC -> currentVlcCatchupDisplayPositionMs()
                else        -> getPlayer()?.currentPosition ?: 0L
            }).coerceIn(0L, durationMs)
        // VLC exposes no buffered position, so buffering is shown as equal to the playhead. For
        // the media3 player it is capped at the duration and never drawn behind the playhead.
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
        tvPositionLabel?.text = formatPlaybackTime(posMs)
        tvDurationLabel?.text = formatPlaybackTime(durationMs)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Channel logo
    // ─────────────────────────────────────────────────────────────────────────
    private fun updateChannelLogo() {
        // This can run before the logo view is assigned; in that case it does nothing.
        if (!::ivChannelLogo.isInitialized) return
        val iv = ivChannelLogo
        val stType = streamType
        // Only shown for live (not catchup/vod).
        val isLive = stType.equals("live", ignoreCase = true)
        if (!isLive) {
            iv.visibility = View.GONE
            return
        }
        // Clears any tint or filter left on the view so the logo shows in its own colours.
        iv.clearColorFilter()
        iv.imageTintList = null
        if (playbackPoster.isBlank()) {
            // With no poster from the intent, the icon is looked up in the shared live channel
            // list by streamId. If no match is found, the blank value is kept and the placeholder
            // is shown.
            playbackPoster = (application as XStreamApp)
                .sharedHomeViewModel()
                ?.liveStreams?.value?.data
                ?.find { it.streamId == streamId }
                ?.streamIcon ?: playbackPoster
        }
        if (playbackPoster.isNotBlank()) {
            iv.visibility = View.VISIBLE
            Glide.with(this)
                .load(playbackPoster)
                .c0(R.drawable.ic_mono_channel_list)
                .j(R.drawable.ic_mono_channel_list)
                .l()
                .into(iv)
        } else {
            iv.visibility = View.VISIBLE
            iv.setImageResource(R.drawable.ic_mono_channel_list)
        }
    }

    private fun verifyVlcCatchupSeek(fromMs: Long, targetMs: Long) {
        if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return
        pendingVlcSeekFromMs = fromMs
        pendingVlcSeekTargetMs = targetMs
        // Waits 1.2 s so VLC has time to act on the seek before its position is read.
        binding.playerView.postDelayed({
            if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return@postDelayed
            // Only the most recent seek is checked. A newer seek overwrites the pending target, so
            // this older check exits without acting.
            if (pendingVlcSeekTargetMs != targetMs) return@postDelayed
            val posMs = LibVLCPlayerHolder.currentTimeMs()
            // A seek counts as honoured if it landed within 8 s of the target, or moved more than
            // 10 s in the requested direction. For example, from 60 000 to 120 000 ms, landing at
            // 75 000 ms passes because it is past 70 000.
            val nearTarget = kotlin.math.abs(posMs - targetMs) <= 8_000L
            val forwardMoved = targetMs > fromMs && posMs > fromMs + 10_000L
            val backwardMoved = targetMs < fromMs && posMs < fromMs - 10_000L
            if (!nearTarget && !forwardMoved && !backwardMoved) {
                showToast("This catch-up stream does not allow seeking")
            }
            // The real VLC position is passed as an override, so the bar is corrected even while
            // the rebase guard would block a normal refresh.
            updateCatchupProgressUi(posMs)
            forceCatchupSeekControlsEnabled()
        }, 1_200L)
    }

    /** Switches a live stream to the next (direction > 0) or previous channel. */
    private fun zapToAdjacentChannel(direction: Int) {
        if (!streamType.equals("live", ignoreCase = true)) return
        try {
            val model = (application as XStreamApp).sharedHomeViewModel() ?: return
            // A positive direction moves to the next channel; zero or negative moves to the
            // previous one.
            val nextChannel = if (direction > 0) {
                model.getNextLiveChannel(streamId)
            } else {
                model.getPrevLiveChannel(streamId)
            }
            if (nextChannel == null) {
                showToast(if (direction > 0) "Last channel" else "First channel")
                return
            }
            // Returns before any state changes when the channel has no URL, so the current channel
            // and its fields stay intact.
            val url = model.getLiveStreamUrl(nextChannel.streamId) ?: return
            streamId = nextChannel.streamId
            playbackTitle = nextChannel.name ?: ""
            playbackPoster = nextChannel.streamIcon ?: ""
            playbackUrl = url
            // The retry count and ready flag are reset so the new channel gets its own error
            // handling rather than the old channel's attempts.
            retryCount = 0
            hasReachedReady = false
            liveActionsExpanded = false
            tvTitle.text = playbackTitle
            startLiveEpgOverlay()
            // Drops the previous channel's error click action before hiding the overlay.
            binding.errorOverlay.setOnClickListener(null)
            binding.errorOverlay.visibility = View.GONE
            binding.progressCenter.visibility = View.VISIBLE
            StreamLog.info(
                "PlayerActivity",
                "D-pad${if (direction > 0) "\u2191" else "\u2193"} \u2192 \"$playbackTitle\""
            )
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
        if (streamType.equals("live", ignoreCase = true)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    when (event.action) {
                        // On live streams, up/down presses are handled here and the matching
                        // key-up is consumed. Neither reaches the view hierarchy or the default
                        // key dispatch.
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
        binding = PlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        playbackUrl     = intent.getStringExtra("extra_url") ?: ""
        playbackTitle   = intent.getStringExtra("extra_title") ?: ""
        playbackPoster  = intent.getStringExtra("extra_poster") ?: ""
        streamId        = intent.getIntExtra("extra_stream_id", 0)
        streamType      = intent.getStringExtra("extra_type") ?: ""
        resumePosition  = intent.getLongExtra("extra_resume_pos", 0L)
        nextItemTitle   = intent.getStringExtra("extra_next_title") ?: ""
        nextItemUrl     = intent.getStringExtra("extra_next_url") ?: ""
        queueUrls       = intent.getStringArrayListExtra("extra_queue_urls") ?: arrayListOf()
        queueTitles     = intent.getStringArrayListExtra("extra_queue_titles") ?: arrayListOf()
        queueIndex      = intent.getIntExtra("extra_queue_index", -1)
        // Must follow the queue extras above, since it reads them.
        syncNextFromQueue()
        catchupEventStartTs = intent.getLongExtra("extra_event_start", 0L)
        catchupEventStopTs  = intent.getLongExtra("extra_event_stop", 0L)
        // Each launch starts with no VLC catch-up rebase offset.
        vlcCatchupRebaseOffsetMs = 0L

        bindControlViews(binding.playerView)
        binding.playerView.controllerShowTimeoutMs = LIVE_OVERLAY_TIMEOUT_MS.toInt()
        binding.playerView.controllerAutoShow = true

        usingSharedPlayer = intent.getBooleanExtra("extra_use_shared", false)
        SharedPlayerHolder.attach(binding.playerView)
        SharedPlayerHolder.addListener(uiListener)

        applySubtitleStyle()
        startLiveEpgOverlay()
        applyCatchupPrevNextButtonState()
        showLiveOverlayTemporarily()

        // An empty URL cannot play, so the activity closes right after the toast.
        if (playbackUrl.isNotEmpty()) {
            launchPlaybackWithPreferredEngine()
        } else {
            showToast("No stream URL provided")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isHandlingError = false
        cancelBufferTimeout(); cancelLoadingTick(); cancelVlcStartTimeout()
        cancelSleepTimer()
        liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
        vlcHideHandler.removeCallbacks(vlcHideRunnable)
        catchupButtonHandler.removeCallbacks(catchupButtonRefreshRunnable)
        stopCatchupProgressTicker()
        liveEpgJob?.cancel(); liveEpgJob = null
        // The position is saved before the shared player is detached and possibly stopped.
        savePlaybackPosition()
        SharedPlayerHolder.removeListener(uiListener)
        SharedPlayerHolder.detach()
        if (isFinishing) {
            // A shared live stream keeps playing when this screen closes; all other playback is
            // stopped.
            val keepSharedPlayback =
                usingSharedPlayer && streamType.equals("live", ignoreCase = true)
            if (!keepSharedPlayback) {
                SharedPlayerHolder.pauseAndStop()
            }
        }
        if (usingLibVLC) {
            // The same rule applies to VLC: shared live playback is only detached, everything else
            // is stopped.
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
            // Held keys repeat ACTION_DOWN; on live streams only the first press acts.
            if (event?.repeatCount ?: 0 > 0) return true   // ignore held keys
            when (keyCode) {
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
}
