package com.vallador.player.ui.player

import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.utils.StreamLog
import com.vallador.player.utils.showToast
import app.ui.binding.PlayerBinding
import java.util.ArrayList
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    internal lateinit var binding: PlayerBinding
    internal var playbackUrl: String = ""
    internal var playbackTitle: String? = null
    private var nextItemTitle: String = ""
    internal var nextItemUrl: String = ""
    
    private var queueUrls: ArrayList<String> = ArrayList()
    /**
     * -1 means the current item has no position in queueUrls.
     */
    private var queueIndex: Int = -1

    private lateinit var tvTitle: TextView
    private lateinit var tvEpgNowLabel: TextView
    private lateinit var tvEpgNextLabel: TextView
    private var libVLCSurface: SurfaceView? = null
    private var libVLCControlsOverlay: View? = null

    /**
     * Hands the current stream to an external player (MX Player, VLC, etc.)
     * via an ACTION_VIEW intent chooser so the user can pick their app.
     */
    internal fun openInExternalPlayer() {
        // Any exception while building or starting the chooser ends in the toast below.
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(android.net.Uri.parse(playbackUrl), "video/*")
                putExtra("title", playbackTitle)
                flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(android.content.Intent.createChooser(intent, "Open with"))
        } catch (e: Exception) {
            showToast(this, "No external player found. Install MX Player or VLC.")
        }
    }

    /**
     * True while a VLC catch-up stream is being reopened at a shifted position.
     */
    internal var isVlcCatchupRebaseSeeking: Boolean = false

    internal var resumePosition: Long = 0
    internal var usingLibVLC: Boolean = false
    private var usingSharedPlayer: Boolean = false
    private var playbackPoster: String? = null
    internal var streamType: String? = null
    internal var streamId: Int = 0
    private var preferredPlayerEngine: String? = null

    
    private var catchupEventStartTs: Long = 0L
    private var catchupEventStopTs: Long = 0L

    private var vlcCatchupRebaseOffsetMs: Long = 0L
    private var retryCount = 0

    private fun launchPlaybackWithPreferredEngine() {
        lifecycleScope.launch {
            // If reading the preference fails, "auto" is used.
            preferredPlayerEngine = try {
                XStreamApp.getInstance().preferencesRepository.getPlayerEngineForStreamType(streamType)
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
        // Without a stream id or an event start there is nothing to look up, so only forward
        // navigation via nextItemUrl is possible.
        if (streamId > 0 && catchupEventStartTs > 0L) {
            try {
                val app = application as XStreamApp
                val sharedVm = app.sharedHomeViewModel()
                if (sharedVm == null) {
                    showToast(this, "Unable to resolve catchup events")
                    showControllerWithAutoHide()
                    return
                }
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

                playbackUrl = nav.url
                playbackTitle = nav.title
                playbackPoster = nav.posterUrl
                // A new event starts from its beginning with a fresh retry budget.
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

        if (direction > 0 && !nextItemUrl.isBlank()) {
            playNextVodLikeItem()
        } else {
            showToast(this, "Catchup event navigation is not available")
            showControllerWithAutoHide()
        }
    }

    private fun playCurrentWithLibVLC(url: String = playbackUrl) {
        // A URL that failed recently is not retried. The error is shown and no player or overlay
        // is set up.
        if (SharedPlayerHolder.isRecentlyFailed(url)) {
            StreamLog.warn("PlayerActivity", "skipping recently-failed URL: ${StreamLog.maskUrl(url)}")
            binding.progressBar.visibility = View.GONE
            binding.tvError.text = "This stream failed recently.\nPress Back or zap to another channel."
            binding.tvError.visibility = View.VISIBLE
            return
        }
        val surface = prepareLibVLCOverlay()
        binding.progressBar.visibility = View.VISIBLE
        binding.tvError.visibility = View.GONE
        binding.tvError.text = "Opening stream with VLC…"
        applyLiveActionButtonVisibility()
        attachVlcWhenSurfaceReady(surface) {
            startVlcStartTimeout(url)
            // The start seek is requested only during a catch-up rebase.
            val shouldSeekToStart = streamType.equals("catchup", ignoreCase = true) && isVlcCatchupRebaseSeeking
            LibVLCPlayerHolder.play(
                context = this,
                url = url,
                surfaceView = surface,
                seekToStartAfterPrepared = shouldSeekToStart,
                onSurfaceCallback = VlcSurfaceCallback(this@PlayerActivity, surface, url),
                onCompleteCallback = VlcCompleteCallback(this@PlayerActivity),
                onTimeUpdate = VlcTimeCallback(url, this@PlayerActivity),
                onProgressCallback = VlcProgressCallback(this@PlayerActivity),
            )
        }
    }

    private fun prepareLibVLCOverlay(): SurfaceView {
        val root = binding.root as FrameLayout
        val surface = binding.vlcSurface
        libVLCSurface = surface

        // The overlay is inflated and added to root only once, then reused. This avoids adding a
        // second copy on each VLC start.
        val overlay = libVLCControlsOverlay ?: layoutInflater.inflate(R.layout.libvlc_player_overlay, root, false).also {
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
        // Order matters: each bringToFront puts the view on top, so tvStatus ends up topmost and
        // the surface lowest of these.
        surface.bringToFront()
        overlay.bringToFront()
        binding.progressBar.bringToFront()
        binding.tvError.bringToFront()
        binding.tvStatus.bringToFront()

        bindControlViews(overlay)
        applyLiveActionButtonVisibility()
        showLiveOverlayTemporarily()
        return surface
    }

    /**
     * Seeks a VLC catch-up stream by reopening it at a shifted timeshift URL.
     */
    private fun rebaseVlcCatchupTo(targetMs: Long) {
        val url = buildShiftedTimeshiftUrl(targetMs)
        // With no shifted URL the flag is cleared and the current stream keeps playing untouched.
        if (url.isNullOrBlank()) {
            isVlcCatchupRebaseSeeking = false
            showToast(this, "This catch-up stream does not allow seeking")
            updateCatchupProgressUi()
            return
        }

        // Set before playCurrentWithLibVLC so the reopened stream is played with
        // seekToStartAfterPrepared.
        isVlcCatchupRebaseSeeking = true
        stopCatchupProgressTicker()
        // A negative target is clamped to 0, so the offset shown and logged is never before the
        // event start.
        vlcCatchupRebaseOffsetMs = targetMs.coerceAtLeast(0L)
        updateCatchupProgressUi(vlcCatchupRebaseOffsetMs)
        binding.progressBar.visibility = View.VISIBLE
        binding.tvStatus.text = "Seeking…"
        binding.tvStatus.visibility = View.VISIBLE

        // A failure while stopping is ignored so the reopen below still runs.
        try { LibVLCPlayerHolder.stop() } catch (_: Exception) {}
        StreamLog.info("PlayerActivity", "rebasing VLC catchup to ${formatPlaybackTime(vlcCatchupRebaseOffsetMs)} url=${StreamLog.maskUrl(url)}")
        playCurrentWithLibVLC(url)

        // Fallback: if the rebase is still marked in progress after 4.5 s, it is finished anyway.
        // The checks are repeated because the user may have left catch-up or VLC by then.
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
        if (nextItemUrl.isBlank()) {
            showToast(this, "Next item is not available here")
            showControllerWithAutoHide()
            return
        }
        // Runs before playbackUrl is replaced, while the outgoing item is still current.
        savePlaybackPosition()
        playbackUrl = nextItemUrl
        // A blank next title falls back to "Next programme".
        playbackTitle = nextItemTitle.takeIf { it.isNotBlank() } ?: "Next programme"
        resumePosition = 0L
            // With queueIndex at -1 or out of range, the index is left alone. On the last entry it
            // stays on that entry.
            if (queueIndex in queueUrls.indices) {
                // queueIndex is the current index; advance to the next one
                val nextIdx = queueIndex + 1
                if (nextIdx < queueUrls.size) {
                    queueIndex = nextIdx
                }
            }
        // The next fields are cleared first, so any next item after this comes only from
        // syncNextFromQueue.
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
        // The labels are lateinit and may not be bound yet. Returning here avoids an
        // UninitializedPropertyAccessException when EPG data arrives early.
        if (!::tvEpgNowLabel.isInitialized || !::tvEpgNextLabel.isInitialized) return
        if (!streamType.equals("live", ignoreCase = true)) return
        val formatter = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        // EPG timestamps are in seconds, so now is compared in seconds. They are multiplied by
        // 1000 only when formatting, e.g. 3600 becomes a Date at 3 600 000 ms.
        val now = System.currentTimeMillis() / 1000
        // Listings are sorted by start so each firstOrNull below picks the earliest match. A null
        // response or null listing gives an empty list, which shows "EPG loading…" and no next
        // line.
        val listings = response?.epgListings?.sortedBy { it.startTimestamp } ?: emptyList()
        val current = listings.firstOrNull { it.startTimestamp <= now && it.stopTimestamp > now }
            ?: listings.firstOrNull { it.nowPlaying == 1 }
        val next = listings.firstOrNull { it.startTimestamp > now }

        // Channel title on the first label; current and next programme on the second.
        tvEpgNowLabel.text = playbackTitle
        if (current != null) {
            val start = formatter.format(java.util.Date(current.startTimestamp * 1000))
            val end = formatter.format(java.util.Date(current.stopTimestamp * 1000))
            tvEpgNextLabel.text = "${current.decodedTitle()}     $start ~ $end"
        } else {
            tvEpgNextLabel.text = "EPG loading…"
        }
        if (next != null) {
            val start = formatter.format(java.util.Date(next.startTimestamp * 1000))
            val end = formatter.format(java.util.Date(next.stopTimestamp * 1000))
            tvEpgNextLabel.append("\n${next.decodedTitle()}     $start ~ $end")
        }
    }
}
