package com.vallador.player.ui.player

import android.app.PictureInPictureParams
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.R
import app.ui.binding.PlayerBinding
import com.vallador.player.R as AppR
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.utils.StreamLog
import com.vallador.player.utils.showToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    internal lateinit var binding: PlayerBinding
    private var sleepRunnable: Runnable? = null
    private var sleepMinutesRemaining = 0
    private val sleepHandler = Handler(Looper.getMainLooper())
    private var currentSpeedIndex = 0
    private val speedOptions = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    internal var usingLibVLC = false
    internal var playbackUrl: String = ""
    internal var playbackTitle: String = ""
    internal var streamType: String = ""
    private var catchupEventStartTs: Long = 0L
    private var catchupEventStopTs: Long = 0L
    private var vlcCatchupRebaseOffsetMs: Long = 0L

    // State
    private var currentAspectIndex = 0

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnAudioTrack: ImageButton
    internal lateinit var btnSubtitle: ImageButton
    private lateinit var btnAspectRatio: ImageButton
    private lateinit var btnExternalPlayer: ImageButton
    private lateinit var ivChannelLogo: ImageView
    private lateinit var tvEpgNowLabel: TextView
    private lateinit var tvEpgNextLabel: TextView
    private lateinit var tvLiveHint: TextView
    private lateinit var tvResolutionInfo: TextView
    private var timeBarView: View? = null
    private var catchupTimeBar: DefaultTimeBar? = null
    private var tvPositionLabel: TextView? = null
    private var tvDurationLabel: TextView? = null
    private var playPauseView: View? = null
    private var btnPrevItem: ImageButton? = null
    private var btnRewind: ImageButton? = null
    private var btnForward: ImageButton? = null
    private var btnNextItem: ImageButton? = null
    private var btnSleepTimer: ImageButton? = null
    private var btnSpeed: ImageButton? = null
    private var btnPip: ImageButton? = null
    private var liveActionsExpanded = false

    private val bufferTimeoutHandler = Handler(Looper.getMainLooper())
    private val vlcStartTimeoutHandler = Handler(Looper.getMainLooper())
    private val loadingTickHandler = Handler(Looper.getMainLooper())
    private var bufferTimeoutRunnable: Runnable? = null
    private var vlcStartTimeoutRunnable: Runnable? = null
    private var loadingTickRunnable: Runnable? = null
    private var firstBufferGuardRunnable: Runnable? = null

    private val aspectRatioModes = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    private val aspectRatioLabels = listOf("Fit", "Zoom", "Fill")
    private val hideAspectLabel = Runnable { binding.tvAspectLabel.setVisibility(8) }

    private fun applyLiveControllerMode(controllerRoot: View) {
        val isLive = streamType.equals("live", ignoreCase = true)
        if (isLive) {
            tvEpgNowLabel.setVisibility(0)
            tvEpgNextLabel.setVisibility(0)
            tvLiveHint.setVisibility(0)
            tvResolutionInfo.setVisibility(0)
            // The extra live actions start collapsed each time live mode is applied.
            liveActionsExpanded = false
            applyLiveActionButtonVisibility()

            // The progress bar's parent and the play/pause button's grandparent are the containers
            // hidden for live streams, and they are shown again for other types.
            controllerRoot.findViewById<View>(R.id.exo_progress)?.parent?.let { parent -> (parent as? View)?.setVisibility(8) }
            (controllerRoot.findViewById<View>(R.id.exo_play_pause)?.parent as? View)?.parent?.let { parent -> (parent as? View)?.setVisibility(8) }
            renderLiveEpgOverlay(null)
            updateChannelLogo()
        } else {
            tvEpgNowLabel.setVisibility(8)
            tvEpgNextLabel.setVisibility(8)
            tvLiveHint.setVisibility(8)
            tvResolutionInfo.setVisibility(8)
            controllerRoot.findViewById<View>(R.id.exo_progress)?.parent?.let { parent -> (parent as? View)?.setVisibility(0) }
            (controllerRoot.findViewById<View>(R.id.exo_play_pause)?.parent as? View)?.parent?.let { parent -> (parent as? View)?.setVisibility(0) }
            if (streamType.equals("catchup", ignoreCase = true)) {
                startCatchupProgressTicker()
                // Catchup keeps a ticker running and seek controls enabled. Any other non-live
                // type stops the ticker.
                forceCatchupSeekControlsEnabled()
            } else {
                stopCatchupProgressTicker()
            }
        }
    }

    /**
     * Stop and start are in seconds. Returns 0 when the window is empty or inverted, which callers
     * treat as unknown.
     */
    private fun catchupDurationMs(): Long {
        val durationSeconds = catchupEventStopTs - catchupEventStartTs
        return if (durationSeconds > 0L) durationSeconds * 1000L else 0L
    }

    private fun currentVlcCatchupDisplayPositionMs(): Long {
        if (!streamType.equals("catchup", ignoreCase = true) || !usingLibVLC) return 0L
        val durationMs = catchupDurationMs()
        // The LibVLC clock starts from the rebased stream, so the offset restores the position
        // within the event.
        val absoluteMs = vlcCatchupRebaseOffsetMs + LibVLCPlayerHolder.currentTimeMs()
        // Clamped to the event length when known; otherwise only negatives are cut off.
        return if (durationMs > 0L) absoluteMs.coerceIn(0L, durationMs) else absoluteMs.coerceAtLeast(0L)
    }

    private fun applyPlaybackSpeed() {
        val speed = speedOptions[currentSpeedIndex]
        if (usingLibVLC) LibVLCPlayerHolder.setRate(speed) else player?.setPlaybackParameters(PlaybackParameters(speed))
        showToast(
            this@PlayerActivity,
            "Speed: ${if (speed == speed.toLong().toFloat()) "${speed.toLong()}x" else "${speed}x"}"
        )
        // Any speed other than 1x tints the button so a changed rate stays visible.
        val color = if (speed == 1f) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#E8922A")
        btnSpeed?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    internal fun cancelSleepTimer() {
        sleepRunnable?.let { sleepHandler.removeCallbacks(it) }
        sleepRunnable = null
        sleepMinutesRemaining = 0
        btnSleepTimer?.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    private fun applySubtitleStyle() {
        val repo = XStreamApp.instance.preferencesRepository
        lifecycleScope.launch { applySubtitleStyleTask(repo, this@PlayerActivity) }
    }

    /**
     * Rewrites a catchup URL so the provider starts at positionMs into the event. It returns null
     * when the stream is not catchup, the event window is empty, or the path lacks the expected
     * timeshift layout. Event timestamps are epoch seconds.
     */
    private fun buildShiftedTimeshiftUrl(positionMs: Long): String? {
        if (!streamType.equals("catchup", ignoreCase = true)) return null
        val durationMs = catchupDurationMs()
        if (catchupEventStartTs <= 0L || catchupEventStopTs <= catchupEventStartTs || durationMs <= 0L) return null

        return try {
            val uri = Uri.parse(playbackUrl)
            val segments = uri.pathSegments.toMutableList()
            val timeshiftIndex = segments.indexOfFirst { it.equals("timeshift", ignoreCase = true) }
            // The timeshift segment must be followed by at least five more segments, because
            // indexes +3 and +4 are overwritten below.
            if (timeshiftIndex < 0 || segments.size < timeshiftIndex + 6) return null
            if (segments.lastOrNull().orEmpty().isBlank()) return null

            // Offset is clamped to the event length. With start 1000 and stop 4600, a position of
            // 600000 ms gives offset 600 and effective start 1600.
            val playbackOffsetSeconds = (positionMs / 1000L).coerceIn(0L, (catchupEventStopTs - catchupEventStartTs).coerceAtLeast(1L))
            // Keeps at least one second before stop, so the minute count below never works from an
            // empty window.
            val effectiveStartTs = (catchupEventStartTs + playbackOffsetSeconds).coerceAtMost(catchupEventStopTs - 1L)
            // Minutes left in the event, floored at 1. Continuing the example, (4600 - 1600) / 60
            // = 50; with only 30 s left the division gives 0, which becomes 1.
            val durationMinutes = ((catchupEventStopTs - effectiveStartTs) / 60L).toInt().coerceAtLeast(1)
            val startFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
                // Formats in the EPG display zone, so the start matches the guide's wall-clock
                // times rather than the device zone.
                timeZone = EpgEntry.displayTimeZone()
            }
            val effectiveStart = startFormat.format(Date(effectiveStartTs * 1000L))

            segments[timeshiftIndex + 3] = durationMinutes.toString()
            segments[timeshiftIndex + 4] = effectiveStart

            // pathSegments are decoded, so each one is re-encoded before being passed to
            // encodedPath.
            val newPath = segments.joinToString(prefix = "/", separator = "/") { segment ->
                Uri.encode(segment)
            }
            uri.buildUpon().encodedPath(newPath).build().toString()
        } catch (error: Exception) {
            StreamLog.warn("PlayerActivity", "shifted catchup URL build failed: ${error.message ?: "unknown error"}")
            null
        }
    }

    private fun attachSharedPreviewFullscreen() {
        // Set before teardown so later code treats this session as LibVLC.
        usingLibVLC = true
        // Pending buffer and loading callbacks are dropped so they cannot fire against the player
        // being replaced.
        cancelBufferTimeout()
        cancelLoadingTick()
        try {
            SharedPlayerHolder.pauseAndStop()
        } catch (e: Exception) {
            // stopping the shared player is best effort
        }
        // Detach runs even when the stop above threw.
        SharedPlayerHolder.detach()

        val surfaceView = prepareLibVLCOverlay()
        binding.vlcContainer.setVisibility(View.VISIBLE)
        binding.loadingOverlay.setVisibility(View.GONE)
        attachVlcWhenSurfaceReady(surfaceView, sharedPreviewReady(surfaceView, this))
    }

    private fun cancelBufferTimeout() {
        bufferTimeoutRunnable?.let { bufferTimeoutHandler.removeCallbacks(it) }
        bufferTimeoutRunnable = null
        // The first-buffer guard shares the buffer handler, so it is cleared here too.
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
        // Wraps around, so the sequence is Fit, Zoom, Fill, then Fit again.
        currentAspectIndex = (currentAspectIndex + 1) % aspectRatioModes.size
        binding.playerView.resizeMode = aspectRatioModes[currentAspectIndex]
        binding.tvAspectLabel.text = aspectRatioLabels[currentAspectIndex]
        binding.tvAspectLabel.setVisibility(0)
        // Removing the pending hide first lets repeated taps restart the 1.5 s timer instead of
        // stacking hides.
        binding.tvAspectLabel.removeCallbacks(hideAspectLabel)
        binding.tvAspectLabel.postDelayed(hideAspectLabel, 1500)
    }

    private fun describePlaybackError(error: PlaybackException): PlaybackErrorDetails = when {
        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            PlaybackErrorDetails("Provider rejected or did not serve this stream.", "bad_http_status", false)
        error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            PlaybackErrorDetails("This stream URL was not found on the provider.", "not_found", false)
        error.errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
            PlaybackErrorDetails("Android blocked this clear-text stream.", "cleartext_blocked", false)
        // Only this range and the fallback case pass true as the third value. Specific codes are
        // matched first.
        error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            PlaybackErrorDetails("Connection problem while opening the stream.", "network", true)
        error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            PlaybackErrorDetails("The stream format or codec is not supported by ExoPlayer.", "unsupported_or_malformed", false)
        else ->
            PlaybackErrorDetails("Stream playback failed.", "code_${error.errorCode}", true)
    }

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
        // The same view id is bound twice, as a generic View and as a DefaultTimeBar for catchup
        // scrubbing.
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
        btnBack.setOnClickListener { finish() }
        updateChannelLogo()

        setupControlButtons()
        setupTransportButtonActions()
        setupVodSeekBarFocus()
        setupCatchupTimeBarScrubbing()
        // Must run after the views above are assigned, because it touches the lateinit labels.
        applyLiveControllerMode(ctrl)
        applyCatchupPrevNextButtonState()
    }

    private fun enterPipMode() {
        // The PiP API needs Android O. The 16:9 ratio is fixed regardless of the video size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val aspect = Rational(16, 9)
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(aspect).build())
        } catch (e: Exception) {
            showToast(this@PlayerActivity, "PiP not supported on this device")
            StreamLog.error("PlayerActivity", "PiP failed", e)
        }
    }
}
