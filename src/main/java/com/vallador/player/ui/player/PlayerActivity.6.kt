package com.vallador.player.ui.player

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import com.vallador.player.XStreamApp
import com.vallador.player.utils.CommonUtils
import com.vallador.player.utils.StreamLog
import app.ui.binding.PlayerBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

    class PlayerActivity : AppCompatActivity() {

        var hasReachedReady = false
        var streamId: Int = 0
        var streamType: String = ""
        var resumePosition: Long = 0L
        var usingLibVLC = false

        private lateinit var btnAudioTrack: ImageButton
        private var btnSleepTimer: ImageButton? = null
        lateinit var binding: PlayerBinding

        private var libVLCSurface: SurfaceView? = null
        private var libVLCControlsOverlay: View? = null
        private var timeBarView: View? = null

        // Sleep timer
        private val sleepHandler: Handler
        private var sleepMinutesRemaining = 0
        private var sleepRunnable: Runnable? = null
        private var liveActionsExpanded = false

        // Playback speed
        private val speedOptions: FloatArray
        private var currentSpeedIndex = 0

        // Catchup overlay
    private val catchupButtonHandler: Handler
    private val catchupButtonRefreshRunnable: Runnable
    private val catchupProgressHandler: Handler
    private val catchupProgressRunnable: Runnable

        // Current stream and playback queue
        var playbackUrl: String = ""
        private var nextItemTitle: String = ""
        var nextItemUrl: String = ""
        private var queueUrls = ArrayList<String>()
        private var queueTitles = ArrayList<String>()
        private var queueIndex: Int = -1

        private var preferredPlayerEngine: String? = null

        // Wall-clock timeout when the player never reaches STATE_READY
        private val bufferTimeoutHandler: Handler
        private var bufferTimeoutRunnable: Runnable? = null
        private val BUFFER_TIMEOUT_MS: Long

    // VLC setup timeout — before isPlaying() becomes true
        private val vlcStartTimeoutHandler: Handler
        private var vlcStartTimeoutRunnable: Runnable? = null
        private val VLC_START_TIMEOUT_MS: Long

        // "Buffering… Ns" updates
        private val loadingTickHandler: Handler
        private var loadingTickRunnable: Runnable? = null
        private var loadingStartMs = 0L
        private val LOADING_TICK_MS: Long

        private val vlcHideHandler: Handler
        private val vlcHideRunnable: Runnable

        // Live EPG for on-screen display
        private val liveOverlayHandler: Handler
        private val LIVE_OVERLAY_TIMEOUT_MS: Long
        private val hideLiveOverlayRunnable: Runnable
        private var liveEpgJob: Job? = null

        private fun setupVodSeekBarFocus() {
            val tb = timeBarView ?: return
            tb.isFocusable = true
            tb.isFocusableInTouchMode = true

            tb.setOnFocusChangeListener { v, hasFocus ->
                v.isSelected = hasFocus
                v.isActivated = hasFocus
                if (hasFocus) showControllerWithAutoHide()
            }

            // Key presses on the focused time bar go through the VOD seek handling.
            tb.setOnKeyListener { _, keyCode, event ->
                if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    handleVodSeekKeys(keyCode, event)
            }

        }

        /**
         * An explicit "exo" or "vlc" preference wins over the force and request flags and over the
         * per-stream LibVLC preference.
         */
        private fun shouldUseLibVLCForCurrentStream(forceLibVLC: Boolean, libVLCRequested: Boolean): Boolean = when {
            preferredPlayerEngine == "exo" -> false
            preferredPlayerEngine == "vlc" -> true
            forceLibVLC || libVLCRequested || isLibVLCPreferred(streamId) -> true
            else -> false
        }

        // Show the controls overlay and restart the fade timer
        private fun showControllerWithAutoHide() {
            if (usingLibVLC) {
                libVLCControlsOverlay?.visibility = View.VISIBLE
                libVLCControlsOverlay?.alpha = 1f
                // Removing the pending hide before reposting restarts the fade countdown instead
                // of stacking a second one.
                vlcHideHandler.removeCallbacks(vlcHideRunnable)
                vlcHideHandler.postDelayed(vlcHideRunnable, LIVE_OVERLAY_TIMEOUT_MS)
            } else {
                binding.playerView.showController()
            }
        }

        internal fun showLiveOverlayTemporarily() {
            if (streamType.equals("live", ignoreCase = true)) {
                // Pending hide and refresh callbacks are dropped so that the overlay timeout
                // restarts from now.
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
                showControllerWithAutoHide()
            }
        }

        private fun showSleepTimerDialog() {
            val options = arrayOf("15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes")
            val minutes = intArrayOf(15, 30, 60, 90, 120)
            val active = sleepRunnable != null
            // When a timer is running, the cancel entry is added at index minutes.size, one past
            // the durations.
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
                    // Indexes below minutes.size pick a duration. The appended cancel entry is the
                    // only index beyond them.
                    startSleepTimer(minutes[idx])
                } else {
                    cancelSleepTimer()
                }
            }
        }

        // ── PLAYBACK SPEED ────────────────────────────────────────

        private fun showSpeedDialog() {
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
        @OptIn(UnstableApi::class)
        private fun startBufferTimeout() {
            // Only one buffer timeout is ever pending.
            cancelBufferTimeout()
            val urlAtSchedule = playbackUrl
            // If reading the zap id throws, -1 is used, and the staleness check above then depends
            // on what isCurrentZap(-1) returns.
            val zapAtSchedule = try { SharedPlayerHolder.zapId } catch (_: Exception) { -1 }
            bufferTimeoutRunnable = Runnable {
                // The URL and zap id are captured when scheduling, so a timeout left over from a
                // channel the user has already zapped away from does nothing.
                if (urlAtSchedule != playbackUrl || !SharedPlayerHolder.isCurrentZap(zapAtSchedule)) return@Runnable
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
            if (!streamType.equals("catchup", ignoreCase = true)) return

            // The pending tick is removed before reposting so that repeated calls do not start
            // parallel tickers.
            catchupProgressHandler.removeCallbacks(catchupProgressRunnable)
            updateCatchupProgressUi()
            forceCatchupSeekControlsEnabled()
            catchupProgressHandler.postDelayed(catchupProgressRunnable, 500L)
        }

        // bringing live EPG current channel
        @OptIn(UnstableApi::class)
        private fun startLiveEpgOverlay() {
            // EPG is only fetched for live streams with a positive stream id.
            if (streamType.equals("live", true) && streamId > 0) {
                val vm = (application as XStreamApp).sharedHomeViewModel() ?: return
                val myStreamId = streamId

                // Cancels the previous channel's collector so that only one job renders EPG into
                // the overlay.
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
                    // myStreamId is fixed at launch, and streamId is checked again so that data
                    // arriving after a zap is not drawn over the new channel.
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
            loadingTickRunnable = object : Runnable {
                override fun run() {
                    // Once the player is ready, the tick returns without reposting, so the loop
                    // ends on its own.
                    if (hasReachedReady) return
                    val elapsedSec = (System.currentTimeMillis() - loadingStartMs) / 1000
                    // Under 3 s it shows plain "Loading…", from 3 s to 7 s a seconds counter, and
                    // from 8 s the longer message. The retry hint is added only for non-live
                    // streams.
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
            cancelSleepTimer()
            sleepMinutesRemaining = minutes
            CommonUtils.showToast(this, "Sleep timer: $minutes minutes")
            btnSleepTimer?.setColorFilter(
                Color.parseColor("#E8922A"),
                PorterDuff.Mode.SRC_IN
            )

            sleepRunnable = Runnable {
                // Counts down one minute per tick. For example, minutes = 30 gives 30 posts of 60
                // s before finish(), with warnings at 5, 2 and 1 minutes left. With minutes = 1,
                // the first tick reaches 0 and finishes.
                sleepMinutesRemaining--
                if (sleepMinutesRemaining <= 0) {
                    CommonUtils.showToast(this@PlayerActivity, "Sleep timer — goodnight!", true)
                    // Stops whichever engine is active before the activity finishes.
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
            // The first tick fires a full minute after the timer is set.
            sleepHandler.postDelayed(sleepRunnable!!, 60_000L)
        }

        // ══════════════════════════════════════════════════════════
        // LIBVLC INITIALIZATION
        // ══════════════════════════════════════════════════════════

        // Keeps the user from waiting on a blank screen if LibVLC never starts playing
        @OptIn(UnstableApi::class)
        private fun startVlcStartTimeout(targetUrl: String) {
            cancelVlcStartTimeout()
            vlcStartTimeoutRunnable = Runnable {
                // This acts only if VLC is still the engine, the URL has not changed and playback
                // never started. A late start is left alone.
                if (usingLibVLC && targetUrl == playbackUrl && !LibVLCPlayerHolder.isPlaying()) {
                    StreamLog.warn("PlayerActivity", "LibVLC start timeout for ${StreamLog.maskUrl(targetUrl)}")
                    SharedPlayerHolder.recordFailure(targetUrl)
                    // A failure while stopping is ignored so the message below is still shown.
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
            // Does nothing if ExoPlayer is already the active engine.
            if (!usingLibVLC) return
            StreamLog.info("PlayerActivity", "switching back to ExoPlayer")

            // Capture position before stopping VLC
            if (!streamType.equals("live", ignoreCase = true) &&
                !streamType.equals("catchup", ignoreCase = true)) {
                val vlcPos = LibVLCPlayerHolder.currentTimeMs()
                // The VLC position is kept only past 5 s. Otherwise the earlier resumePosition
                // stays. Live and catchup never store one.
                if (vlcPos > 5000L) resumePosition = vlcPos
            }

            // Clear the LibVLC preference for this stream.
            setLibVLCPreferred(streamId, false)

            LibVLCPlayerHolder.stop()
            libVLCSurface?.visibility = View.GONE
            libVLCControlsOverlay?.visibility = View.GONE

            binding.playerView.visibility = View.VISIBLE
            bindControlViews(binding.playerView)

            // The flag is cleared before initPlayer runs, so the new start happens with ExoPlayer
            // marked as the active engine.
            usingLibVLC = false

            SharedPlayerHolder.attach(binding.playerView)
            initPlayer(playbackUrl)

            CommonUtils.showToast(this, "Switched to ExoPlayer")
        }

        fun switchToLibVLC() {
            // Does nothing if LibVLC is already the active engine.
            if (usingLibVLC) return
            StreamLog.info("PlayerActivity", "switching to LibVLC for url=${StreamLog.maskUrl(playbackUrl)}")

            // Cancel ExoPlayer-specific work before switching surfaces.
            cancelBufferTimeout()
            cancelLoadingTick()

            // Capture ExoPlayer position for resume if not live
            if (!streamType.equals("live", ignoreCase = true) &&
                !streamType.equals("catchup", ignoreCase = true)) {
                val exoPos = try { getPlayer()?.currentPosition ?: 0L } catch (_: Exception) { 0L }
                // Same 5 s rule as the switch back to ExoPlayer. A failed position read counts as
                // 0 and is ignored.
                if (exoPos > 5000L) resumePosition = exoPos
            }

            // ExoPlayer is stopped before the LibVLC overlay is prepared and the flag flips.
            SharedPlayerHolder.pauseAndStop()
            prepareLibVLCOverlay()
            usingLibVLC = true

            // Mark this stream as LibVLC-preferred.
            setLibVLCPreferred(streamId, true)

            playCurrentWithLibVLC(playbackUrl)

            if (!streamType.equals("live", ignoreCase = true)) {
                CommonUtils.showToast(this, "Switched to LibVLC")
            }
        }

        private fun syncNextFromQueue() {
            // A queueIndex of -1 means no queue position, so the next item stays as it is.
            if (queueUrls.isEmpty() || queueIndex < 0) return
            val nextIdx = queueIndex + 1
            if (nextIdx < queueUrls.size) {
                nextItemUrl = queueUrls[nextIdx]
                // queueTitles may be shorter than queueUrls, in which case the title is left
                // empty.
                nextItemTitle = if (nextIdx < queueTitles.size) queueTitles[nextIdx] else ""
            } else {
                // After the last queue item, the next item is cleared.
                nextItemUrl = ""
                nextItemTitle = ""
            }
        }

        private fun toggleLiveActionButtons() {
            if (!streamType.equals("live", ignoreCase = true)) return
            liveActionsExpanded = !liveActionsExpanded
            applyLiveActionButtonVisibility()
            showLiveOverlayTemporarily()
            // Focus moves to the audio button only when the actions expand.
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
    }
