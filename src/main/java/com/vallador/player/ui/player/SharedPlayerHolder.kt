/*
 * Keeps one ExoPlayer for the whole process, builds it lazily on first use, and sends every stream
 * change through it. play() stops the current stream, bumps a zap counter and posts the prepare to
 * the main looper. A queued prepare whose zap id is no longer current skips its work, and callers
 * use the returned id with isCurrentZap() to ignore stale callbacks. Listeners registered before
 * the player exists are kept in a list and attached when get() builds it; release() detaches them
 * and drops the player, so the next get() builds a new one. A per-URL failure cache, the single
 * attached PlayerView and external subtitle loading all act on that same player and on the URL
 * from the last zap.
 */
package com.vallador.player.ui.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.ui.PlayerView
import com.vallador.player.utils.PlayerConfig
import com.vallador.player.utils.StreamLog
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Singleton holder for the app-wide shared ExoPlayer instance.
 */
@OptIn(UnstableApi::class)
object SharedPlayerHolder {

    /**
     * Result of play(): the zap id to compare with isCurrentZap(), and whether the same URL was
     * already buffering or ready, so no new prepare was queued.
     */
    data class PlayResult(val zapId: Int, val alreadyPlaying: Boolean)

    private var player: ExoPlayer? = null
    private val listeners = mutableListOf<Player.Listener>()
    private var attachedView: PlayerView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * URL, title and live flag of the last play() that started a new zap; lastUrl drives the
     * same-URL shortcut in play() and is the stream that loadExternalSubtitle() rebuilds.
     */
    @Volatile private var lastUrl = ""
    @Volatile private var lastTitle = ""
    @Volatile private var lastIsLive = false
    /**
     * zapCounter hands out increasing ids, and zapId holds the newest one; queued prepares and
     * subtitle listeners compare their own id against it to tell whether they are stale.
     */
    private val zapCounter = AtomicInteger(0)
    @Volatile private var zapId = 0
    /**
     * Delay before a live zap's prepare runs; at zero the prepare is still posted, so it runs
     * later on the main looper rather than inside play().
     */
    private const val LIVE_ZAP_OPEN_DELAY_MS = 0L
    /**
     * Maps a URL to the wall-clock time of its last recorded failure; reads and writes lock on the
     * map itself, and recordFailure() caps it at 32 entries.
     */
    private val failureCache = LinkedHashMap<String, Long>()
    private const val FAILURE_CACHE_MS = 5 * 60_000L

    /**
     * Used by every media source built here: a minimum retry count of zero plus a retry delay of
     * C.TIME_UNSET makes any load error fatal at once, so a dead stream surfaces as a player error
     * instead of being retried.
     */
    private val noRetryLoadPolicy = object : DefaultLoadErrorHandlingPolicy(0) {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            C.TIME_UNSET
        override fun getMinimumLoadableRetryCount(dataType: Int): Int = 0
    }

    /**
     * Double-checked lazy creation: the unlocked read returns quickly once built, and the second
     * check under the lock stops two threads from each building a player. The application context
     * is passed so the singleton does not keep the caller's context.
     */
    fun get(context: Context): ExoPlayer {
        player?.let { return it }
        synchronized(this) {
            player?.let { return it }
            val p = build(context.applicationContext)
            // Listeners added before the player existed are attached to it here.
            synchronized(listeners) {
                listeners.forEach { p.addListener(it) }
                // player is published inside the listeners lock, so an addListener() racing with
                // creation either sees null and is attached by the loop above, or sees the player
                // and attaches itself.
                player = p
            }
            return p
        }
    }

    /**
     * True only when the URL failed less than five minutes ago; an unknown URL returns false, and
     * expired entries stay in the map until they are evicted.
     */
    fun isRecentlyFailed(url: String): Boolean {
        synchronized(failureCache) {
            val ts = failureCache[url] ?: return false
            return System.currentTimeMillis() - ts < FAILURE_CACHE_MS
        }
    }

    /**
     * Blank URLs are ignored. Recording a URL already present only refreshes its time; a new 33rd
     * entry evicts the one with the oldest timestamp, so with 32 URLs recorded at t=1..32, adding
     * another removes the t=1 entry.
     */
    fun recordFailure(url: String) {
        if (url.isBlank()) return
        synchronized(failureCache) {
            failureCache[url] = System.currentTimeMillis()
            if (failureCache.size > 32) {
                val oldest = failureCache.minByOrNull { it.value }?.key
                if (oldest != null) failureCache.remove(oldest)
            }
        }
    }

    private fun build(context: Context): ExoPlayer {
        // Lets audio adapt across tracks that differ in MIME type, sample rate or channel count
        // instead of staying on one kind.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                parameters.buildUpon()
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .build()
            )
        }

        // Decoder fallback lets a renderer try another decoder when the first one fails to
        // initialize.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)

        val loadControl: LoadControl = PlayerConfig.createLoadControl()

        StreamLog.info("SharedPlayer", "creating shared ExoPlayer instance")

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setRenderersFactory(renderersFactory)
            .setBandwidthMeter(PlayerConfig.bandwidthMeter)
            .build()
    }

    /**
     * Adding the same listener twice does nothing. With no player yet, it is only stored and get()
     * attaches it later; it stays registered across zaps until removeListener() or release().
     */
    fun addListener(listener: Player.Listener) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                player?.addListener(listener)
            }
        }
    }

    /**
     * Removes the listener from both the stored list and the live player, so a later get() will
     * not attach it again.
     */
    fun removeListener(listener: Player.Listener) {
        synchronized(listeners) {
            listeners.remove(listener)
            player?.removeListener(listener)
        }
    }

    /**
     * Moves the shared player to the given view and clears the previous view's player first, so
     * only one view renders it. Attaching the same view again changes nothing, and this call may
     * build the player.
     */
    fun attach(view: PlayerView) {
        val p = get(view.context)
        val previous = attachedView
        if (previous !== view) {
            previous?.player = null
            view.player = p
            attachedView = view
            StreamLog.debug("SharedPlayer", "attached to PlayerView")
        }
    }

    /**
     * Only unbinds the view; the player is neither paused nor stopped here.
     */
    fun detach() {
        attachedView?.player = null
        attachedView = null
        StreamLog.debug("SharedPlayer", "detached from PlayerView")
    }

    /**
     * Does nothing if the player was never built. Clearing the items leaves the player idle, so a
     * later play() of the same URL cannot take the reattach shortcut and starts a full zap.
     */
    fun pauseAndStop() {
        val p = player ?: return
        try {
            // Drops a prepare still queued by play(), so it cannot start the stream after this stop.
            mainHandler.removeCallbacksAndMessages(null)
            p.stop()
            p.clearMediaItems()
            StreamLog.debug("SharedPlayer", "pauseAndStop: connection FINed")
        } catch (e: Exception) {
            StreamLog.error("SharedPlayer", "pauseAndStop failed", e)
        }
    }

    /**
     * Stored listeners are detached and forgotten, so callers must register again after the next
     * get() builds a new player. Teardown exceptions are swallowed, and player is set to null
     * either way.
     */
    fun release() {
        try {
            synchronized(listeners) {
                val p = player
                if (p != null) {
                    for (listener in listeners) {
                        p.removeListener(listener)
                    }
                }
                listeners.clear()
            }
            attachedView?.player = null
            attachedView = null
            player?.release()
        } catch (_: Exception) {
            // Errors during teardown are ignored
        }
        player = null
        StreamLog.info("SharedPlayer", "released")
    }

    fun getZapId(): Int = zapId
    /**
     * Lets asynchronous callbacks check that they still belong to the newest play() call.
     */
    fun isCurrentZap(id: Int): Boolean = id == zapId

    /**
     * The stop runs on the calling thread, while setting the source and preparing happen in a
     * runnable on the main looper.
     */
    fun play(context: Context, url: String, title: String, isLive: Boolean, positionMs: Long = 0L): PlayResult {
        val player = get(context)
        // For the same non-empty URL that is buffering or ready, the player only resumes and the
        // existing zap id comes back, so asking again for the stream already loading or playing
        // does not restart it. A failed state read counts as idle and falls through to a full zap.
        if (url == lastUrl && url.isNotEmpty()) {
            val currentState = try {
                player.playbackState
            } catch (_: Exception) {
                Player.STATE_IDLE
            }
            if (currentState == Player.STATE_BUFFERING || currentState == Player.STATE_READY) {
                StreamLog.info("SharedPlayer", "zap[$zapId] \"$title\" same URL state=$currentState — reattach only")
                player.playWhenReady = true
                return PlayResult(zapId, alreadyPlaying = true)
            }
        }

        // Every other call is a new zap; the id is set before anything is queued, so an earlier
        // prepare that still runs sees itself superseded.
        val id = zapCounter.incrementAndGet()
        zapId = id

        lastUrl = url
        lastTitle = title
        lastIsLive = isLive

        val mediaItem = buildMediaItem(url, title)
        val mediaSource = buildMediaSource(context, url, mediaItem)

        StreamLog.info("SharedPlayer", "zap[$id] \"$title\" url=${StreamLog.maskUrl(url)} live=$isLive")

        try {
            // Cancels any queued prepare, then stops and empties the player so the old stream's
            // loads end before the new source is set.
            mainHandler.removeCallbacksAndMessages(null)
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()

            val delay = if (isLive) LIVE_ZAP_OPEN_DELAY_MS else 0L
            val runnable = Runnable {
                // A newer zap may have started before this one got to run
                if (id != zapId) {
                    StreamLog.debug("SharedPlayer", "zap[$id] \"$title\" superseded — skipping prepare")
                    return@Runnable
                }
                try {
                    player.setMediaSource(mediaSource)
                    // The start position applies only to non-live streams and only when positive;
                    // live streams are prepared without a seek.
                    if (positionMs > 0 && !isLive) {
                        player.seekTo(positionMs)
                    }
                    player.prepare()
                    player.playWhenReady = true
                } catch (e: Exception) {
                    StreamLog.error("SharedPlayer", "zap[$id] \"$title\" prepare failed", e)
                }
            }
            mainHandler.postDelayed(runnable, delay)
        } catch (e: Exception) {
            StreamLog.error("SharedPlayer", "zap[$id] \"$title\" failed to stop previous", e)
        }

        return PlayResult(id, alreadyPlaying = false)
    }

    /**
     * The MIME type from PlayerConfig is set only when it returns one; otherwise the item carries
     * none.
     */
    private fun buildMediaItem(url: String, title: String): MediaItem {
        val mimeType = PlayerConfig.getMimeType(url)
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .build()
        return MediaItem.Builder()
            .setUri(url)
            .apply { mimeType?.let { setMimeType(it) } }
            .setMediaMetadata(metadata)
            .build()
    }

    private fun buildMediaSource(context: Context, url: String, mediaItem: MediaItem): MediaSource {
        val dataSourceFactory = PlayerConfig.createDataSourceFactory(context)
        val path = url.substringBefore('?').substringAfterLast('/').lowercase()
        return when {
            path.contains(".m3u8") || path.contains(".m3u") ->
                HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(PlayerConfig.hlsExtractorFactory)
                    .setLoadErrorHandlingPolicy(noRetryLoadPolicy)
                    .createMediaSource(mediaItem)
            path.endsWith(".mpd") ->
                DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(noRetryLoadPolicy)
                    .createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory, PlayerConfig.extractorsFactory)
                    .setLoadErrorHandlingPolicy(noRetryLoadPolicy)
                    .createMediaSource(mediaItem)
        }
    }

    /**
     * Restarts the current stream with a side-loaded subtitle file at the present position. It
     * does nothing without a built player or a remembered URL; the title comes from the player's
     * metadata and the URL from lastUrl.
     */
    fun loadExternalSubtitle(
        context: Context,
        subtitleFile: File,
        language: String = "en",
        label: String = "External"
    ) {
        val p = player ?: return
        val rawUrl = lastUrl.takeIf { it.isNotBlank() } ?: return
        val title = p.mediaMetadata.title?.toString() ?: ""
        val existingPos = p.currentPosition

        // Derive MIME type from file extension
        val subMime = when {
            // Matching ignores case, and any other extension is treated as SubRip.
            subtitleFile.name.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
            subtitleFile.name.endsWith(".ass", ignoreCase = true) -> MimeTypes.TEXT_SSA
            subtitleFile.name.endsWith(".ssa", ignoreCase = true) -> MimeTypes.TEXT_SSA
            subtitleFile.name.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
            else -> MimeTypes.APPLICATION_SUBRIP
        }

        StreamLog.info("SharedPlayer", "loading external subtitle: ${subtitleFile.absolutePath} size=${subtitleFile.length()} mime=$subMime pos=$existingPos")

        // Marked default and forced so text track selection favors it.
        val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitleFile))
            .setMimeType(subMime)
            .setLanguage(language)
            .setLabel(label)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
            .build()

        // Rebuild the current item with the subtitle configuration attached
        val mimeType = PlayerConfig.getMimeType(rawUrl)
        val subtitledItem = MediaItem.Builder()
            .setUri(rawUrl)
            .apply { mimeType?.let { setMimeType(it) } }
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .setSubtitleConfigurations(listOf(subtitleConfig))
            .build()

        // Enable text tracks and prefer the subtitle language
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredTextLanguage(language)
            .build()

        val videoSource = buildMediaSource(context, rawUrl, subtitledItem)
        // Parsed into cues while it loads: media3 1.4+ renders no raw SubRip/SSA/VTT samples.
        val subtitleFormat = Format.Builder().setSampleMimeType(subMime).setLanguage(language).setLabel(label)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED).build()
        // The subtitle file is read through its own progressive source, whose only extractor is a
        // SubtitleExtractor for the format derived above.
        val subtitleSource = ProgressiveMediaSource.Factory(PlayerConfig.createDataSourceFactory(context),
            ExtractorsFactory { arrayOf(SubtitleExtractor(DefaultSubtitleParserFactory().create(subtitleFormat), subtitleFormat)) })
            .createMediaSource(MediaItem.fromUri(Uri.fromFile(subtitleFile)))
        // Merging plays the stream and the subtitle file as one source, so their tracks appear
        // together in the same Tracks.
        val mediaSource = MergingMediaSource(videoSource, subtitleSource)
        // Passing the saved position keeps playback from starting over at zero after the source is
        // replaced.
        p.setMediaSource(mediaSource, existingPos)
        p.prepare()

        // Once tracks are available, select the external subtitle track
        val loadZapId = zapId
        // Added straight to the player rather than through addListener(), so it is not in the
        // stored list and has to remove itself.
        p.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // A newer zap plays another stream, so a subtitle that never matched stops here.
                if (!isCurrentZap(loadZapId)) {
                    p.removeListener(this)
                    return
                }
                for (group in tracks.groups) {
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        for (i in 0 until group.length) {
                            val fmt = group.getTrackFormat(i)
                            // Matches on label or language and takes the first such track,
                            // scanning groups and tracks in order, then pins it with an override.
                            if (fmt.label == label || fmt.language == language) {
                                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                    .build()
                                StreamLog.info("SharedPlayer", "subtitle track selected: idx=$i label=${fmt.label} lang=${fmt.language}")
                                p.removeListener(this)
                                return
                            }
                        }
                    }
                }
            }
        })

        StreamLog.info("SharedPlayer", "external subtitle loaded: ${subtitleFile.name} lang=$language pos=$existingPos")
    }
}
