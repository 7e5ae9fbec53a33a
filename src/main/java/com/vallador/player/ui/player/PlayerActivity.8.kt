package com.vallador.player.ui.player

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import com.vallador.player.utils.CommonUtils
import databinding.ActivityPlayerBinding

@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityPlayerBinding
    private lateinit var btnAspectRatio: ImageButton
    private lateinit var btnAudioTrack: ImageButton
    private lateinit var btnBack: ImageButton
    private var btnPip: ImageButton? = null
    private var btnSleepTimer: ImageButton? = null
    private var btnSpeed: ImageButton? = null
    internal lateinit var btnSubtitle: ImageButton
    private var catchupEventStartTs = 0L
    private var catchupEventStopTs = 0L
    private var liveActionsExpanded = false
    internal var resumePosition = 0L
    private var retryCount = 0
    internal var streamId = 0
    private lateinit var tvTitle: TextView
    internal var usingLibVLC = false
    private var usingSharedPlayer = false
    private var vlcCatchupRebaseOffsetMs = 0L
    internal var playbackUrl = ""
    internal var playbackTitle = ""
    private var playbackPoster = ""
    internal var streamType = ""
    private var nextItemTitle = ""
    internal var nextItemUrl = ""
    private var queueUrls: ArrayList<String> = arrayListOf()
    private var queueTitles: ArrayList<String> = arrayListOf()
    /**
     * -1 means no queue position.
     */
    private var queueIndex = -1

    companion object {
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
            val intent = Intent(context, PlayerActivity::class.java).apply {
                putExtra("extra_title", title)
                putExtra("extra_url", url)
                putExtra("extra_type", type)
                putExtra("extra_poster", poster)
                putExtra("extra_stream_id", streamId)
                putExtra("extra_resume_pos", resumePos)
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
                // With SINGLE_TOP, an instance already on top gets this through onNewIntent
                // instead of a new activity. No resume position is sent, so onNewIntent reads 0.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_title", title)
                putExtra("extra_stream_id", streamId)
                putExtra("extra_type", type)
                putExtra("extra_url", url)
                putExtra("extra_poster", poster)
                putExtra("extra_use_shared", true)
            }
            context.startActivity(intent)
        }
        /**
         * Kept only in memory: entries are lost when the process ends and are shared by every
         * instance.
         */
        private val libVLCPreferred = mutableSetOf<Int>()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        // Store the position of the item that is still loaded, before the fields below are
        // overwritten with the new intent's values.
        savePlaybackPosition()
        playbackTitle = intent.getStringExtra("extra_title") ?: ""
        playbackUrl = intent.getStringExtra("extra_url") ?: ""
        // Unlike the other extras, a missing poster keeps the previous one.
        playbackPoster = intent.getStringExtra("extra_poster") ?: playbackPoster
        streamType = intent.getStringExtra("extra_type") ?: ""
        streamId = intent.getIntExtra("extra_stream_id", 0)
        resumePosition = intent.getLongExtra("extra_resume_pos", 0L)
        nextItemTitle = intent.getStringExtra("extra_next_title") ?: ""
        nextItemUrl = intent.getStringExtra("extra_next_url") ?: ""
        queueUrls = intent.getStringArrayListExtra("extra_queue_urls") ?: arrayListOf()
        queueTitles = intent.getStringArrayListExtra("extra_queue_titles") ?: arrayListOf()
        queueIndex = intent.getIntExtra("extra_queue_index", -1)
        // Runs after the queue fields are assigned, because it reads them.
        syncNextFromQueue()
        val prevStart = catchupEventStartTs
        // A missing catchup extra keeps the previous window. The VLC rebase offset is cleared only
        // when the start time changes.
        catchupEventStartTs = intent.getLongExtra("extra_event_start", catchupEventStartTs)
        catchupEventStopTs = intent.getLongExtra("extra_event_stop", catchupEventStopTs)
        if (catchupEventStartTs != prevStart) {
            vlcCatchupRebaseOffsetMs = 0L
        }
        usingSharedPlayer = intent.getBooleanExtra("extra_use_shared", false)
        retryCount = 0
        liveActionsExpanded = false
        tvTitle.text = playbackTitle

        applyLiveControllerMode(binding.playerView)

        binding.errorOverlay.visibility = View.GONE
        binding.loadingIndicator.visibility = View.VISIBLE
        startLiveEpgOverlay()
        applyCatchupPrevNextButtonState()
        showLiveOverlayTemporarily()

        // An empty URL, including a missing extra, shows a toast and starts nothing.
        if (playbackUrl.isNotEmpty()) {
            launchPlaybackWithPreferredEngine()
        } else {
            CommonUtils.showToast(this, "No stream URL provided")
        }
    }

    override fun onPause() {
        super.onPause()
        savePlaybackPosition()
        // A shared player showing a live stream keeps running while paused. The LibVLC path is
        // never paused here.
        if (!usingLibVLC && !(usingSharedPlayer && streamType.equals("live", ignoreCase = true))) {
            getPlayer()?.pause()
        }
    }

    override fun onPictureInPictureModeChanged(isInPiP: Boolean) {
        super.onPictureInPictureModeChanged(isInPiP)
        btnBack.visibility = if (isInPiP) View.GONE else View.VISIBLE
        tvTitle.visibility = if (isInPiP) View.GONE else View.VISIBLE
        // Audio, subtitle, sleep, speed and PiP buttons keep their current visibility on leaving
        // PiP, since they may already be hidden. Back, title and aspect ratio are always shown
        // again.
        btnAudioTrack.visibility = if (isInPiP) View.GONE else btnAudioTrack.visibility
        btnSubtitle.visibility = if (isInPiP) View.GONE else btnSubtitle.visibility
        btnAspectRatio.visibility = if (isInPiP) View.GONE else View.VISIBLE
        btnSleepTimer?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
        btnSpeed?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
        btnPip?.let { it.visibility = if (isInPiP) View.GONE else it.visibility }
    }

    override fun onResume() {
        super.onResume()
        // Only the non-LibVLC player is resumed here.
        if (!usingLibVLC) {
            getPlayer()?.play()
        }
        applyCatchupPrevNextButtonState()
        startCatchupProgressTicker()
    }
    private data class PlaybackErrorDetails(
        val userMessage: String,
        val shortReason: String,
        val retryable: Boolean
    )
}
