package com.vallador.player.ui.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import com.vallador.player.utils.StreamLog
import app.ui.binding.PlayerBinding

/** Screen that plays live, catch-up, VOD and series streams. */
class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * This retry limit applies only to non-live, retryable errors.
         */
        private const val MAX_RETRIES       = 3
        private const val RETRY_BASE_MS     = 2_000L
        /**
         * Each left/right press on the focused time bar seeks by this amount.
         */
        private const val VOD_SEEK_MS       = 30_000L
    }

    // ── Extras ────────────────────────────────────────────────────────────────
    var playbackUrl:   String = ""

    var playbackTitle: String = ""
    var streamType:    String = ""
    var streamId: Int = 0
    var resumePosition: Long = 0L

    // ── ViewBinding ───────────────────────────────────────────────────────────
    lateinit var binding: PlayerBinding

    // ── Internal state ────────────────────────────────────────────────────────
    private var libVLCSurface: SurfaceView? = null

    private var liveActionsExpanded = false
    private var retryCount  = 0
    private val retryHandler = Handler(Looper.getMainLooper())
    private var retryRunnable: Runnable? = null
    var isHandlingError: Boolean = false
    var hasReachedReady: Boolean = false
    var isVlcCatchupRebaseSeeking: Boolean = false

    /** Time at which initPlayer() last started loading. */
    private var loadingStartMs: Long = 0L
    /** Last MediaItem type detected from playback URL extension. */
    private lateinit var lastMediaType: String

    // ── ExoPlayer track buttons (CC / language) ───────────────────────────────
    private lateinit var btnAudioTrack: ImageButton
    lateinit var btnSubtitle:   ImageButton

    // ── Seek / play controls ──────────────────────────────────────────────────
    private var btnRewind:      ImageButton? = null
    private var btnForward:     ImageButton? = null
    private var catchupTimeBar: DefaultTimeBar? = null
    private var timeBarView:    View? = null
    private var playPauseView:  View? = null

    // ── LibVLC control bar ────────────────────────────────────────────────────
    /** True when the currently-playing stream is via LibVLC rather than Media3. */
    var usingLibVLC = false
    private var libVLCControlsOverlay: View? = null

    // ── Prev / Next item buttons ──────────────────────────────────────────────
    private var btnPrevItem:  ImageButton? = null
    private var btnNextItem:  ImageButton? = null
    private var usingSharedPlayer: Boolean = false

    // ── Player engine preference ──────────────────────────────────────────────
    private var preferredPlayerEngine: String = ""

    // ── Track selection dialogs ───────────────────────────────────────────────
    val trackDialogs: TrackDialogPresenter by lazy { TrackDialogPresenter(this) }
    // ── UI event listener ─────────────────────────────────────────────────────
    private val uiListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(error)
        }
    }

    fun finishVlcCatchupRebaseSeek() {
        // This does nothing unless a catch-up stream is playing through LibVLC, and the rebase
        // flag stays set otherwise.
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
        // If playPauseView is not an ImageButton, the cast yields null and the view is skipped.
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
        // Negative times show as zero. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms
        // gives "01:05".
        val totalSeconds = timeMs.coerceAtLeast(0L) / 1_000L
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Returns the shared Media3 [ExoPlayer] from [SharedPlayerHolder],
     * or null if it cannot be obtained.
     */
    private fun getPlayer(): ExoPlayer? {
        // Any exception from the holder is reported as null.
        return try { SharedPlayerHolder.get(this) } catch (_: Exception) { null }
    }

    /** Handle D-pad key events for live TV: Up = next channel, Down = previous channel. */
    private fun handleLiveDpadZapKey(keyCode: Int, event: KeyEvent?): Boolean {
        if (!streamType.equals("live", ignoreCase = true)) return false
        // Repeats are consumed but ignored, so holding the key steps only one channel.
        if (event != null && event.repeatCount > 0) return true
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                showLiveOverlayTemporarily()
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

    private fun hideLiveOverlayRunnableAction(activity: PlayerActivity) {
        if (!activity.streamType.equals("live", ignoreCase = true)) return
        activity.liveActionsExpanded = false
        activity.applyLiveActionButtonVisibility()
        if (activity.usingLibVLC) {
            // If the overlay is null, nothing animates and the overlay is left as it is. The end
            // action forces alpha 0 and GONE once the 180 ms fade finishes.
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
        val fromTitle = playbackTitle.trim()
        if (fromTitle.isBlank()) return "Catchup"
        val separators = listOf(" — ", " - ", "–")
        // Separators are tried in list order, and the first one found after position 0 wins. For
        // example, "News — Evening" gives "News". A title that starts with a separator falls back
        // to the whole title.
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

        // The session opens only on the first attempt, so retries log into the same session.
        if (retryCount == 0) {
            StreamLog.startSession("type=$streamType  retryCount=$retryCount")
        }
        StreamLog.info("PlayerActivity", "initPlayer url=${StreamLog.maskUrl(url)} type=$streamType retry=$retryCount")

        val isLive   = streamType.equals("live",    ignoreCase = true)
        val isCatchup = streamType.equals("catchup", ignoreCase = true)

        btnAudioTrack.visibility = View.GONE
        // The audio-track button starts hidden for every type. Subtitles are offered only for vod
        // and series.
        btnSubtitle.visibility   = if (streamType.equals("vod",    ignoreCase = true) ||
                                       streamType.equals("series", ignoreCase = true)) View.VISIBLE else View.GONE

        if (shouldUseLibVLCForCurrentStream(isLive, isCatchup)) {
            // Safety guard: if shared ExoPlayer is still active, do not jump to LibVLC.
            if (!usingSharedPlayer) {
                // A LibVLC preference is honoured only when the shared ExoPlayer is not in use;
                // otherwise playback falls through to Media3 below.
                StreamLog.info("PlayerActivity", "using LibVLC direct mode for streamId=$streamId live=$isLive catchup=$isCatchup engine=$preferredPlayerEngine shared=$usingSharedPlayer")
                if (!usingLibVLC) switchToLibVLC() else playCurrentWithLibVLC(url)
                return
            }
        }

        // Switch the UI back to Media3.
        if (usingLibVLC) {
            LibVLCPlayerHolder.stop()
            libVLCSurface?.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
            usingLibVLC = false
        }

        SharedPlayerHolder.attach(binding.playerView)
        SharedPlayerHolder.addListener(uiListener)
        val started = SharedPlayerHolder.play(this, url, playbackTitle, isLive, resumePosition)
        // A URL with no path segment gives "", which is classed as progressive. "m3u8" is checked
        // separately because "m3u" does not match its ending.
        val lastPathSegment = Uri.parse(url).lastPathSegment ?: ""
        lastMediaType = if (lastPathSegment.endsWith("m3u8", ignoreCase = true) ||
                            lastPathSegment.endsWith("m3u", ignoreCase = true)) "hls"
                        else if (lastPathSegment.endsWith("mpd", ignoreCase = true)) "dash"
                        else "progressive"

        if (started.alreadyPlaying) {
            // Preview→fullscreen: the shared player is already playing this URL.
            // If it is already STATE_READY, show the video without a spinner;
            // otherwise show the spinner and start the buffer timeout.
            val alreadyReady = try { SharedPlayerHolder.get(this).playbackState == Player.STATE_READY }
                               catch (_: Exception) { false }

            // If the shared player cannot be obtained, the stream is treated as not ready and gets
            // the spinner and timeout.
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
            // This branch only logs; the resume position was already handed to play above.
            if (resumePosition > 0L && !isLive) {
                StreamLog.debug("PlayerActivity", "seek to resumePosition=${resumePosition}ms")
            }
        }
    }

    private fun killPlayer() {
        cancelBufferTimeout()
        cancelLoadingTick()
        cancelVlcStartTimeout()
        // The timers are cancelled outside the try. Failures while stopping are swallowed so
        // teardown always completes.
        try {
            retryRunnable?.let { retryHandler.removeCallbacks(it) }
            SharedPlayerHolder.pauseAndStop()
        } catch (_: Exception) { }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Error handling with retry
    // ─────────────────────────────────────────────────────────────────────────

    private fun handlePlaybackError(e: PlaybackException) {
        // The flag is cleared only by initPlayer, so any further errors between giving up (or
        // scheduling a retry) and the next attempt are dropped.
        if (isHandlingError) {
            StreamLog.debug("PlayerActivity", "handlePlaybackError suppressed (already handling)")
            return
        }
        isHandlingError = true

        val isLiveStream = streamType.equals("live", ignoreCase = true)
        val errorDetails = describePlaybackError(e)
        // Live streams and errors marked not retryable get a limit of 0, so they skip retrying and
        // go straight to the give-up branch.
        val maxAllowedRetries = if (isLiveStream || !errorDetails.retryable) 0 else MAX_RETRIES
        if (retryCount < maxAllowedRetries) {
            // The counter is raised before the delay is computed, so the first retry uses a shift
            // of 0 and waits the base 2,000 ms.
            retryCount++
            val delay = RETRY_BASE_MS * (1L shl (retryCount - 1)) // 2s, 4s, 8s
            // Save current position before killing
            val pos = try { getPlayer()?.currentPosition ?: 0L } catch (_: Exception) { 0L }
            // A position of 0 leaves the earlier resumePosition in place, and live streams never
            // store one.
            if (!isLiveStream && pos > 0L) resumePosition = pos

            StreamLog.warn("PlayerActivity", "retrying ($retryCount/$maxAllowedRetries) after ${delay}ms reason=${errorDetails.shortReason}")

            killPlayer()

            binding.errorText.text       = "${errorDetails.userMessage}\nReconnecting ($retryCount/$maxAllowedRetries)…"
            binding.errorText.visibility = View.VISIBLE
            binding.loadingSpinner.visibility      = View.VISIBLE

            // The runnable is kept so killPlayer can remove a pending retry before it fires.
            retryRunnable = Runnable { initPlayer(playbackUrl) }
            retryHandler.postDelayed(retryRunnable!!, delay)

        } else {
            StreamLog.error("PlayerActivity", "no retry — surrendering reason=${errorDetails.shortReason}")
            // Record the failure for this URL
            SharedPlayerHolder.recordFailure(playbackUrl)

            // Live playback should try VLC once only after initial ExoPlayer failure.
            killPlayer()

            if (isLiveStream && !usingLibVLC) {
                binding.errorText.text =
                    "${errorDetails.userMessage}\n\n" +
                    "Stopped after one attempt to protect your provider account.\n" +
                    "Tap to try once with LibVLC ▶"
                binding.errorText.visibility = View.VISIBLE
                binding.loadingSpinner.visibility      = View.GONE
                binding.errorText.setOnClickListener {
                    // The listener is cleared before switching, so repeated taps start LibVLC only
                    // once.
                    binding.errorText.setOnClickListener(null)
                    switchToLibVLC()
                }
            } else {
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
        // Catch-up counts as non-live here, so it gets the same seek keys.
        if (streamType.equals("live", ignoreCase = true)) return false

        val timeBar = timeBarView
        // Focus is read once up front, so the focus moves below do not change which branch
        // applies.
        val hasTimeBarFocus = currentFocus == timeBar

        // UP is always consumed. The other keys are consumed only while the time bar has focus and
        // otherwise fall through to default focus handling.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                showControllerWithAutoHide()
                // The focus request is posted so it runs after the controller has been shown.
                timeBar?.post { timeBar.requestFocus() }
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (hasTimeBarFocus) {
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
}
