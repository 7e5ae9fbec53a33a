package com.vallador.player.ui.player

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import app.ui.binding.PlayerBinding
import com.vallador.player.XStreamApp
import com.vallador.player.utils.CommonUtils
import com.vallador.player.utils.TouchFocusHelper
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: PlayerBinding

    private lateinit var btnAudioTrack: ImageButton
    private lateinit var btnSubtitle: ImageButton
    private lateinit var btnAspectRatio: ImageButton
    private lateinit var btnExternalPlayer: ImageButton
    private var btnSleepTimer: ImageButton?             = null
    private var btnSpeed: ImageButton?                  = null
    private var btnPip: ImageButton?                    = null

    private var playbackUrl: String = ""
    private var playbackTitle: String = ""
    private var playbackPoster: String? = null
    private var streamId: Int = 0
    private var streamType: String = ""
    
    private var usingLibVLC = false

    private val ZAP_DEBOUNCE_MS = 0L
    private var zapDebounceRunnable: Runnable? = null
    private val zapDebounceHandler = Handler(Looper.getMainLooper())

    private var catchupTimeBar: DefaultTimeBar? = null
    private var btnPrevItem: ImageButton? = null
    private var btnNextItem: ImageButton? = null
    private var btnRewind: ImageButton? = null
    private var btnForward: ImageButton? = null
    private var pendingVlcSeekTargetMs = 0L
    private var pendingVlcSeekFromMs = 0L
    private var vlcCatchupRebaseOffsetMs = 0L
    
    private var lastMediaType: String? = null

    private fun restartCurrentVodLikeItem() {
        // Live streams have no start to return to.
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
        if (streamId <= 0 || type == "live" || type == "catchup") return
        // Any ExoPlayer exception gives 0, which the 5 s check below then discards.
        val position = if (usingLibVLC) LibVLCPlayerHolder.currentTimeMs() else try { player?.currentPosition ?: 0L } catch (e: Exception) { 0L }
        // Positions of 5 s or less are not saved.
        if (position <= 5_000L) return 
        val watchHistoryDao = XStreamApp.instance.watchHistoryDao
        // Copied into locals so the coroutine saves the values from this call even if the fields
        // change later.
        val title = playbackTitle
        val id = streamId
        val poster = playbackPoster
        // File extension of the URL path, ignoring the query string
        val ext = playbackUrl.substringBefore('?').substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 8 } ?: ""
        XStreamApp.instance.appScope.launch { watchHistoryDao.savePosition(id, type, title, poster, ext, position) }
    }

    private fun scheduleChannelStep(direction: Int) {
        zapDebounceRunnable?.let { zapDebounceHandler.removeCallbacks(it) }
        zapDebounceRunnable = Runnable{ zapToAdjacentChannel(direction) }
        // Each press cancels the pending step, so presses that arrive before the runnable runs
        // collapse into a single step in the direction of the last press.
        zapDebounceHandler.postDelayed(zapDebounceRunnable!!, ZAP_DEBOUNCE_MS)
    }

    private fun searchOnlineSubtitles() {
        // Example: "Show S02E05" gives season 2 and episode 5. With no match, both are null.
        val seasonEpisode = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE).find(playbackTitle)
        val season = seasonEpisode?.groupValues?.getOrNull(1)?.toIntOrNull()
        val episode = seasonEpisode?.groupValues?.getOrNull(2)?.toIntOrNull()
        val preferencesRepository = XStreamApp.instance.preferencesRepository
        lifecycleScope.launch { searchOnlineSubtitlesTask(preferencesRepository, this@PlayerActivity, season, episode) }
    }

    private fun seekVodBy(deltaMs: Long) {
        val isCatchup = streamType.equals("catchup", ignoreCase = true)
        if (usingLibVLC) {
            // Catchup skips the seekable check because its seeks go through seekVlcCatchupTo,
            // which can rebase.
            if (!isCatchup && !LibVLCPlayerHolder.isSeekable()) {
                CommonUtils.showToast(this, "This stream is not seekable")
                showControllerWithAutoHide()
                return
            }
            val catchupDuration = if (isCatchup) catchupDurationMs() else 0L
            val knownDuration = LibVLCPlayerHolder.lengthMs()
            // For catchup the programme duration takes priority over VLC's length. Long.MAX_VALUE
            // means there is no upper clamp when neither length is known.
            val maxDuration = when {
                isCatchup && catchupDuration > 0L -> catchupDuration
                knownDuration > 0L -> knownDuration
                else -> Long.MAX_VALUE
            }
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

        val p = player ?: return
        val duration = p.duration
        val catchupDuration = if (isCatchup) catchupDurationMs() else 0L
        // Unlike the VLC branch, ExoPlayer's own duration takes priority here, and catchup
        // duration is the fallback.
        val maxDuration = when {
            duration > 0L && duration != C.TIME_UNSET -> duration
            catchupDuration > 0L -> catchupDuration
            else -> Long.MAX_VALUE
        }
        val targetMs = (p.currentPosition + deltaMs).coerceIn(0L, maxDuration)
        if (isCatchup) {
            p.playWhenReady = true
            forceCatchupSeekControlsEnabled()
        }
        p.seekTo(targetMs)
        if (isCatchup) {
            updateCatchupProgressUi(targetMs)
            p.play()
            // Play is asserted again once the seek has started. The guard skips this if the stream
            // type or engine changed in the meantime.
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
        // With an unknown total (0 or less) the target is only clamped at zero.
        val clampedTarget = if (totalDuration > 0L) targetMs.coerceIn(0L, totalDuration) else targetMs.coerceAtLeast(0L)

        // Seek relative to the current rebase offset; if VLC refuses the seek, rebase the stream at the target instead.
        val relativeSeek = (clampedTarget - vlcCatchupRebaseOffsetMs).coerceAtLeast(0L)
        // Example: with offset 600_000, total 3_600_000 and target 900_000, VLC gets a relative
        // seek of 300_000 within 3_000_000.
        val relativeDuration = maxOf(0L, totalDuration - vlcCatchupRebaseOffsetMs)
        val seekMode = LibVLCPlayerHolder.seekToMsSmart(relativeSeek, relativeDuration)
        if (!seekMode) {
            rebaseVlcCatchupTo(clampedTarget)
            return
        }

        updateCatchupProgressUi(clampedTarget)
        // These are recorded before the delayed check, which compares against them once the seek
        // has had time to settle.
        pendingVlcSeekFromMs = currentDisplayMs
        pendingVlcSeekTargetMs = clampedTarget
        // Check once the seek has settled; rebase if playback neither reached the target nor moved far toward it.
        binding.playerView.postDelayed({
            if (!streamType.equals("catchup", ignoreCase = true)) return@postDelayed
            if (!usingLibVLC) return@postDelayed
            // A later seek overwrites pendingVlcSeekTargetMs, so this stale check does nothing and
            // the newer seek is checked by its own callback.
            if (pendingVlcSeekTargetMs != clampedTarget) return@postDelayed

            val current = currentVlcCatchupDisplayPositionMs()
            // Example: seeking from 60_000 to a 90_000 target that lands at 75_000 is 15 s off,
            // but it passed 70_000 in the seek direction, so there is no rebase and the bar shows
            // 75_000.
            val reachedTarget = kotlin.math.abs(current - clampedTarget) <= 8_000L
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
        catchupTimeBar?.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                if (streamType.equals("catchup", ignoreCase = true)) updateCatchupProgressUi(position)
            }
            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                if (streamType.equals("catchup", ignoreCase = true)) updateCatchupProgressUi(position)
            }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                if (streamType.equals("catchup", ignoreCase = true) && !canceled) {
                    // The current display position is passed as the seek origin for the delayed
                    // reached-target check.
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
        })
    }

    private fun setupControlButtons() {
        btnAudioTrack.setOnClickListener { trackDialogs.showAudioTrackDialog(player, usingLibVLC, lastMediaType) }
        btnSubtitle.setOnClickListener {
            val isVod = streamType.equals("vod", ignoreCase = true) || streamType.equals("series", ignoreCase = true)
            // Online subtitle search is offered only for VOD and series.
            val callback: (() -> Unit)? = if (isVod) ({ searchOnlineSubtitles() }) else null
            trackDialogs.showSubtitleTrackDialog(player, usingLibVLC, callback)
        }
        btnAspectRatio.setOnClickListener{ cycleAspectRatio() }
        btnExternalPlayer.setOnClickListener { trackDialogs.showPlayerEngineDialog(usingLibVLC, { switchToExoPlayer() }, { switchToLibVLC() }, { openInExternalPlayer() }) }
        btnSleepTimer?.setOnClickListener { showSleepTimerDialog() }
        btnSpeed?.setOnClickListener      { showSpeedDialog() }
        btnPip?.setOnClickListener        { enterPipMode() }

        listOf(btnAudioTrack, btnSubtitle, btnAspectRatio, btnExternalPlayer, btnSleepTimer, btnSpeed, btnPip)
            .filterNotNull().forEach { TouchFocusHelper.setupLongPressTouch(it) }

        if (streamType.equals("live", ignoreCase = true)) {
            applyLiveActionButtonVisibility()
        } else {
            val showSubtitle = streamType.equals("vod", ignoreCase = true) || streamType.equals("series", ignoreCase = true)
            // For non-live items the audio track button is always hidden.
            btnAudioTrack.visibility    = View.GONE
            btnSubtitle.visibility      = if (showSubtitle) View.VISIBLE else View.GONE
            btnAspectRatio.visibility   = View.VISIBLE
            btnExternalPlayer.visibility= View.VISIBLE
            btnSleepTimer?.visibility   = View.VISIBLE
            btnSpeed?.visibility        = View.VISIBLE
            // Picture-in-picture is hidden below API 26 and on leanback (TV) devices.
            btnPip?.visibility          = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) View.GONE else View.VISIBLE
        }
    }

    private fun setupTransportButtonActions() {
        if (streamType.equals("live", ignoreCase = true)) return
        btnRewind?.setOnClickListener   { seekVodBy(-30_000L) }
        btnForward?.setOnClickListener  { seekVodBy( 30_000L) }
        // For catchup, the button state is refreshed before stepping to the adjacent event.
        // Otherwise "previous" restarts the current item.
        btnPrevItem?.setOnClickListener { if (streamType.equals("catchup", ignoreCase = true)) { applyCatchupPrevNextButtonState(); playAdjacentCatchupEvent(-1) } else restartCurrentVodLikeItem() }
        btnNextItem?.setOnClickListener { if (streamType.equals("catchup", ignoreCase = true)) { applyCatchupPrevNextButtonState(); playAdjacentCatchupEvent(1) } else playNextVodLikeItem() }
    }

}
