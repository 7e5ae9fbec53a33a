/*
 * Loads and publishes electronic programme guide rows for live channels. Cached rows come from the
 * cache repository, and missing or shallow ones are fetched from the Xtream or M3U repository.
 * Every result is copied into the epgData map flow. Per-channel requests go into a deque of stream
 * ids that one worker coroutine drains, while several id sets record which ids are queued,
 * prioritised, marked for a full-guide or provider refresh, already loaded, or cooling down after
 * a failure. Xtream calls first wait in awaitProviderRequestSlot, which spaces requests and caps
 * starts per second. Catch-up and full-guide screens read the separate fullEpg and catchupEpg
 * UiState flows.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.repository.CacheRepository
import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.data.repository.XtreamRepository
import com.vallador.player.utils.StreamLog
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the EPG bookkeeping: the throttled provider request queue, the in-memory
 * EPG state and the full / catch-up EPG state flows. Repositories are read
 * through the injected providers.
 */
class EpgCoordinator(
    private val scope: CoroutineScope,
    internal val repoProvider: () -> XtreamRepository?,
    private val m3uRepoProvider: () -> M3uRepository?,
    internal val cacheProvider: () -> CacheRepository?
) {
    /**
     * Timing limits for the queue worker, the provider throttle and failure retries.
     */
    companion object {
        private const val EPG_NORMAL_REQUEST_SPACING_MS = 500L
        private const val EPG_PRIORITY_REQUEST_SPACING_MS = 500L
        /**
         * With a 425 ms gap, request starts land at 0, 425 and 850 ms inside one second, and a
         * fourth at 1275 ms is already outside the first one's window.
         */
        private const val PROVIDER_MIN_REQUEST_GAP_MS = 425L
        private const val PROVIDER_MAX_REQUESTS_PER_SECOND = 3
        /**
         * 5 × 60 × 1000 = 300000 ms, so a failed or empty load is not retried by unforced calls
         * for five minutes.
         */
        private const val EPG_RETRY_COOLDOWN_MS = 5 * 60 * 1000L
    }

    /**
     * Order in which the worker serves stream ids: priority requests are added at the front,
     * others at the back, and each id is removed before it is re-added so it appears once.
     */
    internal val epgQueue = ArrayDeque<Int>()
    /**
     * Membership mirror of epgQueue, used to skip duplicate unforced, non-priority requests
     * without scanning the deque.
     */
    internal val epgQueued = mutableSetOf<Int>()
    /**
     * Read by the worker when an id is dequeued to pick the short_epg limit and the enrichment
     * rule; cancelQueuedEpgForChannels never drops ids in this set.
     */
    internal val epgPriorityQueued = mutableSetOf<Int>()
    /**
     * Ids queued by loadFullGuideEpgForChannel; the worker then asks for 100 rows and judges depth
     * with shouldEnrichGuideEpg.
     */
    private val epgFullGuideQueued = mutableSetOf<Int>()
    /**
     * Ids that must reach the provider even if the cache already holds a row for them.
     */
    internal val epgProviderRefreshQueued = mutableSetOf<Int>()
    /**
     * Ids whose rows have been published into epgData; unforced loads skip them.
     */
    internal val epgLoaded = mutableSetOf<Int>()
    /**
     * Epoch milliseconds until which an id counts as failed; set by markEpgFailed and removed
     * whenever data is published or a load is forced.
     */
    internal val epgFailedUntil = mutableMapOf<Int, Long>()
    // Also written from the IO loop of loadCachedEpgForChannels.
    private val epgChannelNames = ConcurrentHashMap<Int, String>()
    /**
     * The single queue worker; startSmallEpgQueueIfNeeded starts a new one only when this is null
     * or no longer active.
     */
    private var epgQueueJob: Job? = null
    /**
     * Time the worker last started a request, used for its 500 ms spacing.
     */
    private var lastSmallEpgRequestAt = 0L
    /**
     * Guards providerLastRequestAt and providerRequestTimestamps, since the worker and separately
     * launched enrichment or screen coroutines all wait for slots.
     */
    private val providerThrottleMutex = Mutex()
    private var providerLastRequestAt = 0L
    /**
     * Start times of recent provider requests, oldest first, pruned to the last second on each
     * slot check.
     */
    private val providerRequestTimestamps = ArrayDeque<Long>()

    /**
     * Always replaced with a modified copy instead of being mutated in place. StateFlow drops a
     * value equal to the current one, so only real changes reach observers.
     */
    internal val _epgData = MutableStateFlow<Map<Int, EpgResponse>>(emptyMap())
    val epgData: StateFlow<Map<Int, EpgResponse>> = _epgData.asStateFlow()

    /**
     * State of the full guide screen, holding the whole EpgResponse.
     */
    private val _fullEpg = MutableStateFlow<UiState<EpgResponse>>(UiState())
    val fullEpg: StateFlow<UiState<EpgResponse>> = _fullEpg.asStateFlow()

    /**
     * State of the catch-up list; setCatchupScreenEpg keeps it in step with fullEpg.
     */
    private val _catchupEpg = MutableStateFlow<UiState<List<EpgEntry>>>(UiState())
    val catchupEpg: StateFlow<UiState<List<EpgEntry>>> = _catchupEpg.asStateFlow()

    /**
     * Reads cached rows for every stream on the IO dispatcher and publishes them in batches. The
     * returned report holds the stream count, how many streams had cached rows, and the total
     * listing count. No provider is called and nothing is queued.
     */
    suspend fun loadCachedEpgForChannels(
        streams: List<LiveStream>,
        onProgress: (checked: Int, total: Int, loaded: Int) -> Unit = loadCachedEpgNoOp
    ): CachedEpgCategoryLoadReport = withContext(Dispatchers.IO) {
        // With no cache, the report counts every stream as checked but none as loaded.
        val cache = cacheProvider() ?: return@withContext CachedEpgCategoryLoadReport(streams.size, 0, 0)
        val total = streams.size
        var checked = 0
        var loaded = 0
        var listings = 0
        // Rows gathered since the last publish; publishBatch empties it.
        val batch = mutableMapOf<Int, EpgResponse>()

        // Published on the main thread, where the rest of the EPG state is changed.
        suspend fun publishBatch() = withContext(Dispatchers.Main) {
            // Returning early avoids replacing epgData with an identical copy when a batch of 12
            // found nothing cached.
            if (batch.isEmpty()) return@withContext
            val newMap = _epgData.value.toMutableMap()
            newMap.putAll(batch)
            _epgData.value = newMap
            // Marks the published ids as loaded and clears any cooldown, as every other publish
            // path does.
            batch.keys.forEach { streamId ->
                epgLoaded.add(streamId)
                epgFailedUntil.remove(streamId)
            }
            // Cleared so rows are not published again with the next batch.
            batch.clear()
        }

        // Every stream counts toward checked, including ids that are skipped, so progress always
        // reaches total.
        streams.forEach { stream ->
            ensureActive()
            // Only positive ids can have cached rows; names are remembered so that a later queue
            // fetch can pass them to the Stalker and XMLTV lookups.
            if (stream.streamId > 0) {
                if (stream.name.isNotBlank()) epgChannelNames[stream.streamId] = stream.name
                val epg = cache.getEpg(stream.streamId)
                if (epg != null) {
                    loaded += 1
                    listings += epg.epgListings.size
                    batch[stream.streamId] = epg
                }
            }
            checked += 1
            // With 30 streams, batches are published and progress reported at 12, 24 and 30.
            if (checked % 12 == 0 || checked == total) {
                publishBatch()
                onProgress(checked, total, loaded)
            }
        }

        publishBatch()
        // listings adds up every cached row, past or future, over all loaded streams.
        CachedEpgCategoryLoadReport(total, loaded, listings)
    }

    /**
     * Downloads the provider's full XMLTV guide once and matches it against the given streams
     * locally. It reports match and cache counts together with download diagnostics. Only an
     * active Xtream repository is used.
     */
    suspend fun refreshFullXmltvCacheForStreams(
        streams: List<LiveStream>,
        onProgress: (done: Int, total: Int, matched: Int) -> Unit = refreshFullXmltvNoOp,
        onLog: (String) -> Unit = refreshFullXmltvLogNoOp
    ): Result<FullXmltvCacheReport> {
        // Both checks return before any download starts.
        val repo = repoProvider() ?: return Result.Error("No Xtream provider is active")
        if (streams.isEmpty()) return Result.Error("No channels selected for EPG cache")
        onLog("Starting full XMLTV cache refresh for ${streams.size} selected channel${if (streams.size == 1) "" else "s"}; fallback scan is disabled")

        // A repository Error is returned unchanged, and any other result type becomes a generic
        // error.
        return when (val guideResult = repo.getFullXmltvGuide(onLog)) {
            is Result.Success -> {
                val fullGuide = guideResult.data
                val guide = fullGuide.guide
                // The last successful attempt supplies the HTTP and size figures for the report. A
                // success without such an attempt is treated as an error even though a guide was
                // parsed.
                val successAttempt = fullGuide.attempts.lastOrNull { it.success }
                    ?: return Result.Error("Full XMLTV downloaded but diagnostics were missing")
                // Boxed counters let the loop function write its totals back to this frame.
                val matched = Ref.IntRef()
                val cacheSaved = Ref.IntRef()
                val checked = Ref.IntRef()
                val unmatchedSample = mutableListOf<String>()

                onLog("Full XMLTV parsed; matching downloaded guide locally against ${streams.size} channels…")

                // The loop publishes into epgData in batches and hops to IO only for cache writes,
                // so progress callbacks run on the caller's thread.
                refreshFullXmltvCacheForStreamsLoop(streams, guide, cacheSaved, matched, unmatchedSample, checked, onProgress, onLog)

                // The user log gets at most 5 unmatched names, while StreamLog gets the whole
                // sample.
                if (unmatchedSample.isNotEmpty()) {
                    onLog("Unmatched sample: ${unmatchedSample.take(5).joinToString(" | ")}")
                    StreamLog.info(
                        "EPG",
                        "full XMLTV unmatched sample=${unmatchedSample.joinToString(" || ")}"
                    )
                }

                // matched, cacheSaved and the sample come from the loop. Channel and programme
                // counts describe the whole downloaded guide, not just the matched streams.
                val report = FullXmltvCacheReport(
                    matched = matched.element,
                    total = streams.size,
                    cacheSaved = cacheSaved.element,
                    unmatchedSamples = unmatchedSample.toList(),
                    variant = successAttempt.variant,
                    httpCode = successAttempt.httpCode,
                    bytesRead = successAttempt.bytesRead,
                    contentLengthBytes = successAttempt.contentLengthBytes,
                    channels = guide.channels.size,
                    programmes = guide.programmes.values.sumOf { it.size },
                    elapsedMs = successAttempt.elapsedMs,
                    contentType = successAttempt.contentType,
                    attempts = fullGuide.attempts
                )
                // Both the caller's log and StreamLog receive the same summary text.
                onLog("Full XMLTV cache finished: ${report.successSummary()}")
                StreamLog.info("EPG", "full XMLTV cache ${report.successSummary()} attempts=${fullGuide.attempts.size}")
                Result.Success(report)
            }
            is Result.Error -> guideResult
            else -> Result.Error("Full XMLTV unavailable")
        }
    }

    /**
     * Suspends until a provider request may start, then records that start. A start needs at least
     * 425 ms since the previous one and fewer than 3 starts in the last 1000 ms. Checking and
     * recording happen under the mutex, so two callers cannot claim the same slot.
     */
    internal suspend fun awaitProviderRequestSlot(reason: String) {
        while (true) {
            val waitMs = providerThrottleMutex.withLock {
                val now = System.currentTimeMillis()
                // Drops starts that are a full second old or older, leaving only the sliding
                // window.
                while (providerRequestTimestamps.isNotEmpty() && now - providerRequestTimestamps.peekFirst() >= 1000L) {
                    providerRequestTimestamps.removeFirst()
                }
                // With the last start at 1000 and now 1300, the gap wait is 425 − 300 = 125 ms;
                // with the last start 500 ms ago, it is 0.
                val spacingWait = (PROVIDER_MIN_REQUEST_GAP_MS - (now - providerLastRequestAt)).coerceAtLeast(0L)
                // With 3 starts in the window and the oldest 900 ms old, the window wait is 100
                // ms. It never drops below 25 ms, so a full window always causes a real pause.
                val windowWait = if (providerRequestTimestamps.size >= PROVIDER_MAX_REQUESTS_PER_SECOND) {
                    val oldest = providerRequestTimestamps.peekFirst()
                    (1000L - (now - oldest)).coerceAtLeast(25L)
                } else 0L
                // The longer of the two waits applies, so both limits hold at once.
                val computedWait = maxOf(spacingWait, windowWait)
                // Nothing is recorded while a wait is needed, because another caller may take the
                // slot during the delay.
                if (computedWait > 0L) return@withLock computedWait
                // A zero wait claims the slot: the gap clock and the window are both updated
                // before the lock is released.
                providerLastRequestAt = now
                providerRequestTimestamps.addLast(now)
                0L
            }
            if (waitMs <= 0L) return
            StreamLog.debug("EPG", "provider throttle wait=${waitMs}ms reason=$reason safeMax=$PROVIDER_MAX_REQUESTS_PER_SECOND/s gap=${PROVIDER_MIN_REQUEST_GAP_MS}ms")
            // The delay runs outside the lock so other callers can recheck meanwhile; the loop
            // then tries again instead of assuming the slot is still free.
            delay(waitMs)
        }
    }

    /**
     * Removes a channel's cached rows, its published entry and every queue or status mark. The
     * next load then goes through the full lookup path as for an unseen id.
     */
    private suspend fun clearEpgForChannelInternal(streamId: Int) {
        cacheProvider()?.deleteEpg(streamId)
        val newMap = _epgData.value.toMutableMap()
        newMap.remove(streamId)
        _epgData.value = newMap
        epgLoaded.remove(streamId)
        epgQueued.remove(streamId)
        // Removes the id's queue entry; together with epgQueued, this keeps a cleared id from
        // being served by the worker.
        epgQueue.remove(streamId)
        epgPriorityQueued.remove(streamId)
        epgFullGuideQueued.remove(streamId)
        epgProviderRefreshQueued.remove(streamId)
        epgFailedUntil.remove(streamId)
        StreamLog.debug("EPG", "manual clear stream=$streamId")
    }

    /**
     * A candidate is richer when it has more listings not yet ended, or its last stop is over 1800
     * s later. Example: at equal future counts, a candidate ending 20:00 beats a current ending
     * 19:00, but not one ending 19:45. An empty candidate never wins.
     */
    internal fun isRicherEpg(candidate: EpgResponse, current: EpgResponse): Boolean {
        if (candidate.epgListings.isEmpty()) return false
        val nowSeconds = System.currentTimeMillis() / 1000
        val candidateFuture = candidate.epgListings.count { it.stopTimestamp > nowSeconds }
        val currentFuture = current.epgListings.count { it.stopTimestamp > nowSeconds }
        val candidateLatest = candidate.epgListings.maxOfOrNull { it.stopTimestamp } ?: 0L
        val currentLatest = current.epgListings.maxOfOrNull { it.stopTimestamp } ?: 0L
        return candidateFuture > currentFuture || candidateLatest > currentLatest + 1800L
    }

    /**
     * A focused channel needs more data when it has fewer than 5 unfinished listings or its guide
     * ends within 3 hours (10800 s). Empty responses always qualify because latestStop falls back
     * to 0.
     */
    internal fun shouldEnrichFocusedEpg(response: EpgResponse): Boolean {
        val nowSeconds = System.currentTimeMillis() / 1000
        val futureCount = response.epgListings.count { it.stopTimestamp > nowSeconds }
        val latestStop = response.epgListings.maxOfOrNull { it.stopTimestamp } ?: 0L
        return futureCount < 5 || latestStop < nowSeconds + 3 * 3600L
    }

    /**
     * Guide-grid variant with deeper limits: fewer than 12 unfinished listings, or coverage ending
     * within 18 hours (64800 s).
     */
    internal fun shouldEnrichGuideEpg(response: EpgResponse): Boolean {
        val nowSeconds = System.currentTimeMillis() / 1000
        val futureCount = response.epgListings.count { it.stopTimestamp > nowSeconds }
        val latestStop = response.epgListings.maxOfOrNull { it.stopTimestamp } ?: 0L
        return futureCount < 12 || latestStop < nowSeconds + 18 * 3600L
    }

    /**
     * Tries the Stalker source and then simple_data_table, keeping whichever response isRicherEpg
     * prefers. The winner is cached and published. Each call waits for a provider slot first.
     */
    private fun enrichFocusedEpgInBackground(
        streamId: Int,
        channelName: String?,
        shallowResponse: EpgResponse
    ) {
        scope.launch {
            var bestResponse = shallowResponse
            // A blank or missing name skips the Stalker call, since that lookup is keyed by name
            // here.
            val stalkerName = channelName?.takeIf { it.isNotBlank() }
            if (stalkerName != null) {
                awaitProviderRequestSlot("enrich-stalker stream=$streamId")
                // With no repository the result is null and falls into the else branch, so
                // bestResponse is unchanged.
                when (val stalker = repoProvider()?.getStalkerEpg(streamId, stalkerName)) {
                    is Result.Success -> {
                        if (isRicherEpg(stalker.data, bestResponse)) {
                            bestResponse = stalker.data
                            StreamLog.debug("EPG", "enriched stream=$streamId name=$stalkerName source=stalker rows=${stalker.data.epgListings.size}")
                        } else {
                            StreamLog.debug("EPG", "stalker did not enrich stream=$streamId name=$stalkerName rows=${stalker.data.epgListings.size}")
                        }
                    }
                    is Result.Error -> {
                        StreamLog.debug("EPG", "enrich failed stream=$streamId name=$stalkerName source=stalker reason=${stalker.message.take(120)}")
                    }
                    else -> Unit
                }
            }

            awaitProviderRequestSlot("enrich-advanced stream=$streamId")
            when (val simple = repoProvider()?.getSimpleEpg(streamId)) {
                is Result.Success -> {
                    if (isRicherEpg(simple.data, bestResponse)) {
                        bestResponse = simple.data
                        StreamLog.debug("EPG", "enriched stream=$streamId source=simple_data_table rows=${simple.data.epgListings.size}")
                    } else {
                        StreamLog.debug("EPG", "advanced did not enrich stream=$streamId rows=${simple.data.epgListings.size}")
                    }
                }
                is Result.Error -> {
                    StreamLog.debug("EPG", "enrich failed stream=$streamId source=simple_data_table reason=${simple.message.take(120)}")
                }
                else -> Unit
            }

            // The winner is cached even when it is the original shallow response, so the channel
            // leaves the shallow state in the cache either way.
            cacheProvider()?.putEpg(streamId, bestResponse)
            val newMap = _epgData.value.toMutableMap()
            newMap[streamId] = bestResponse
            _epgData.value = newMap
            epgLoaded.add(streamId)
            epgFailedUntil.remove(streamId)
        }
    }

    /**
     * Guide-grid enrichment using the same two sources. Unlike the focused variant, it makes the
     * Stalker call even when no channel name is known.
     */
    private fun enrichGuideEpgInBackground(
        streamId: Int,
        channelName: String?,
        shallowResponse: EpgResponse
    ) {
        scope.launch {
            var bestResponse = shallowResponse
            val stalkerName = channelName?.takeIf { it.isNotBlank() }

            awaitProviderRequestSlot("guide-stalker stream=$streamId")
            when (val stalker = repoProvider()?.getStalkerEpg(streamId, stalkerName.orEmpty())) {
                is Result.Success -> {
                    if (isRicherEpg(stalker.data, bestResponse)) {
                        bestResponse = stalker.data
                        StreamLog.debug("EPG", "guide enriched stream=$streamId source=stalker rows=${stalker.data.epgListings.size}")
                    } else {
                        StreamLog.debug("EPG", "guide stalker did not enrich stream=$streamId rows=${stalker.data.epgListings.size}")
                    }
                }
                is Result.Error -> {
                    StreamLog.debug("EPG", "guide enrich failed stream=$streamId source=stalker reason=${stalker.message.take(120)}")
                }
                else -> Unit
            }

            awaitProviderRequestSlot("guide-advanced stream=$streamId")
            when (val simple = repoProvider()?.getSimpleEpg(streamId)) {
                is Result.Success -> {
                    if (isRicherEpg(simple.data, bestResponse)) {
                        bestResponse = simple.data
                        StreamLog.debug("EPG", "guide enriched stream=$streamId source=simple_data_table rows=${simple.data.epgListings.size}")
                    } else {
                        StreamLog.debug("EPG", "guide advanced did not enrich stream=$streamId rows=${simple.data.epgListings.size}")
                    }
                }
                is Result.Error -> {
                    StreamLog.debug("EPG", "guide enrich failed stream=$streamId source=simple_data_table reason=${simple.message.take(120)}")
                }
                else -> Unit
            }

            // Caching and publishing happen whichever source won, including the original shallow
            // response.
            cacheProvider()?.putEpg(streamId, bestResponse)
            val newMap = _epgData.value.toMutableMap()
            newMap[streamId] = bestResponse
            _epgData.value = newMap
            epgLoaded.add(streamId)
            epgFailedUntil.remove(streamId)
        }
    }

    /**
     * Counts distinct local calendar days on which past listings started. Example: starts at 22:00
     * yesterday, 01:00 today and 09:00 today give 2. Listings with no start (0) or starting in the
     * future are ignored.
     */
    private fun pastArchiveDayCount(response: EpgResponse): Int {
        val nowSeconds = System.currentTimeMillis() / 1000
        return response.epgListings
            .asSequence()
            .filter { it.startTimestamp in 1..nowSeconds }
            .map { Instant.ofEpochSecond(it.startTimestamp).atZone(ZoneId.systemDefault()).toLocalDate() }
            .distinct()
            .count()
    }

    /**
     * archiveDays of 0 or 1 asks for 2 days, 5 asks for 5, and 30 is clamped to 14. The response
     * falls short when it covers fewer past days than that.
     */
    private fun needsMoreCatchupDays(response: EpgResponse, archiveDays: Int): Boolean {
        val requestedDays = archiveDays.takeIf { it > 1 }?.coerceIn(2, 14) ?: 2
        return pastArchiveDayCount(response) < requestedDays
    }

    /**
     * A candidate is richer when it covers more past days. On equal days it must have more
     * listings that have already ended. An empty candidate never wins.
     */
    private fun isRicherCatchupEpg(candidate: EpgResponse, current: EpgResponse): Boolean {
        if (candidate.epgListings.isEmpty()) return false
        val candidateDays = pastArchiveDayCount(candidate)
        val currentDays = pastArchiveDayCount(current)
        val nowSeconds = System.currentTimeMillis() / 1000
        val candidatePast = candidate.epgListings.count { it.stopTimestamp <= nowSeconds }
        val currentPast = current.epgListings.count { it.stopTimestamp <= nowSeconds }
        return candidateDays > currentDays || (candidateDays == currentDays && candidatePast > currentPast)
    }

    /**
     * Picks the catch-up source in stages: simple_data_table first, then Stalker only if that gave
     * nothing or too few past days, and short_epg with 100 rows only when both left nothing.
     * Returns null when every stage fails or is empty.
     */
    private suspend fun fetchBestCatchupEpg(streamId: Int, channelName: String?, archiveDays: Int): EpgResponse? {
        val repo = repoProvider()
        var best: EpgResponse? = null

        val simpleStart = System.currentTimeMillis()
        awaitProviderRequestSlot("catchup-simple stream=$streamId")
        // A null repository gives null here and is logged like a failed call.
        when (val simple = repo?.getSimpleEpg(streamId)) {
            is Result.Success -> {
                val elapsed = System.currentTimeMillis() - simpleStart
                StreamLog.debug("EPG", "catchup simple_data_table stream=$streamId name=${channelName.orEmpty()} rows=${simple.data.epgListings.size} days=${pastArchiveDayCount(simple.data)} ms=$elapsed")
                // Empty payloads are not kept, so the Stalker stage still runs.
                if (simple.data.epgListings.isNotEmpty()) best = simple.data
            }
            else -> {
                val elapsed = System.currentTimeMillis() - simpleStart
                StreamLog.debug("EPG", "catchup simple_data_table failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed")
            }
        }

        // Stalker period in hours: the archive days (default 7, 1..14) plus 6 hours.
        val periodHours = (if (archiveDays > 0) archiveDays else 7)
            .coerceIn(1, 14)
            .times(24) + 6
        // This uses the same rule as needsMoreCatchupDays: 0 or 1 gives 2, 9 gives 9, and 20 gives
        // 14. For 20 days, periodHours is 14 × 24 + 6 = 342.
        val minPastDays = if (archiveDays > 1) archiveDays.coerceIn(2, 14) else 2
        // When simple_data_table already covers enough days, the Stalker request is skipped
        // entirely.
        if (best == null || needsMoreCatchupDays(best, archiveDays)) {
            val stalkerStart = System.currentTimeMillis()
            awaitProviderRequestSlot("catchup-stalker stream=$streamId")
            when (val stalker = repo?.getStalkerEpg(streamId, channelName.orEmpty(), periodHours, minPastDays)) {
                is Result.Success -> {
                    val elapsed = System.currentTimeMillis() - stalkerStart
                    StreamLog.debug("EPG", "catchup stalker_epg stream=$streamId name=${channelName.orEmpty()} rows=${stalker.data.epgListings.size} days=${pastArchiveDayCount(stalker.data)} periodHours=$periodHours ms=$elapsed")
                    // Stalker replaces the simple result only when isRicherCatchupEpg prefers it.
                    if (best == null || isRicherCatchupEpg(stalker.data, best)) best = stalker.data
                }
                else -> {
                    val elapsed = System.currentTimeMillis() - stalkerStart
                    StreamLog.debug("EPG", "catchup stalker_epg failed stream=$streamId name=${channelName.orEmpty()} periodHours=$periodHours ms=$elapsed")
                }
            }
        }

        // short_epg is a last resort and is only requested when nothing usable was found.
        if (best != null && best.epgListings.isNotEmpty()) return best

        val shortStart = System.currentTimeMillis()
        awaitProviderRequestSlot("catchup-short stream=$streamId")
        // A 100-row short_epg mostly covers current and upcoming listings, so it can still give
        // the catch-up screen something to show.
        when (val short = repo?.getShortEpg(streamId, 100)) {
            is Result.Success -> {
                val elapsed = System.currentTimeMillis() - shortStart
                StreamLog.debug("EPG", "catchup short_epg stream=$streamId name=${channelName.orEmpty()} rows=${short.data.epgListings.size} days=${pastArchiveDayCount(short.data)} ms=$elapsed")
                if (short.data.epgListings.isNotEmpty()) best = short.data
            }
            else -> {
                val elapsed = System.currentTimeMillis() - shortStart
                StreamLog.debug("EPG", "catchup short_epg failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed")
            }
        }

        return best
    }

    /**
     * Cache-only load for one channel: it publishes the cached rows if present and otherwise does
     * nothing. There is no provider call, no queueing and no failure mark.
     */
    fun loadCachedEpgForChannel(streamId: Int, channelName: String? = null) {
        if (streamId <= 0) return
        if (!channelName.isNullOrBlank()) epgChannelNames[streamId] = channelName
        scope.launch {
            val cache = cacheProvider() ?: return@launch
            cache.getEpg(streamId)?.let { epg ->
                val newMap = _epgData.value.toMutableMap()
                newMap[streamId] = epg
                _epgData.value = newMap
                epgLoaded.add(streamId)
                epgFailedUntil.remove(streamId)
            }
        }
    }

    /**
     * Entry point for per-channel loads from the UI. Cached rows are shown at once. The channel is
     * then queued for the worker unless it is cooling down, already loaded or already queued.
     * force bypasses all three checks, and priority moves the id to the front.
     */
    fun loadEpgForChannel(streamId: Int, channelName: String? = null, force: Boolean = false, priority: Boolean = false) {
        if (streamId <= 0) return
        if (!channelName.isNullOrBlank()) epgChannelNames[streamId] = channelName
        scope.launch {
            // Cached rows are published before any queue decision, so the UI never waits on the
            // provider when a cache entry exists.
            cacheProvider()?.getEpg(streamId)?.let { cached ->
                val count = cached.epgListings.size
                val shouldRefreshShallow = shouldEnrichFocusedEpg(cached)
                StreamLog.debug("EPG", "cache stream=$streamId name=${channelName.orEmpty()} priority=$priority rows=$count shallow=$shouldRefreshShallow")
                val newMap = _epgData.value.toMutableMap()
                newMap[streamId] = cached
                _epgData.value = newMap
                epgLoaded.add(streamId)
                epgQueued.remove(streamId)
                epgQueue.remove(streamId)
                epgPriorityQueued.remove(streamId)
                epgFailedUntil.remove(streamId)
                // Unforced non-priority callers, or a cached row that is already deep enough, stop
                // here.
                if (!force && (!priority || !shouldRefreshShallow)) return@launch
                // A forced or shallow priority load undoes the loaded mark and asks for a provider
                // refresh, then continues to the queueing steps below.
                epgLoaded.remove(streamId)
                epgQueued.remove(streamId)
                epgQueue.remove(streamId)
                epgPriorityQueued.remove(streamId)
                epgProviderRefreshQueued.add(streamId)
            }
            // force also applies when nothing was cached, and it clears any cooldown so the id can
            // be queued immediately.
            if (force) {
                epgLoaded.remove(streamId)
                epgQueued.remove(streamId)
                epgQueue.remove(streamId)
                epgPriorityQueued.remove(streamId)
                epgProviderRefreshQueued.add(streamId)
                epgFailedUntil.remove(streamId)
            }
            val nowMs = System.currentTimeMillis()
            val failedUntil = epgFailedUntil[streamId] ?: 0L
            // An id that failed within the last five minutes is not queued again unless forced.
            if (!force && failedUntil > nowMs) {
                StreamLog.debug("EPG", "skip retry-cooldown stream=$streamId name=${channelName.orEmpty()} priority=$priority")
                return@launch
            }
            // A cached non-shallow row sets the loaded mark above, so this also catches unforced
            // repeats after a cache hit.
            if (!force && epgLoaded.contains(streamId)) {
                StreamLog.debug("EPG", "skip already-loaded stream=$streamId name=${channelName.orEmpty()} priority=$priority")
                return@launch
            }
            // A priority caller may re-queue an id that is already waiting, which moves it to the
            // front.
            if (!force && epgQueued.contains(streamId) && !priority) {
                StreamLog.debug("EPG", "skip already-queued stream=$streamId name=${channelName.orEmpty()} priority=$priority")
                return@launch
            }
            epgQueued.add(streamId)
            // Removing first keeps a single deque entry per id when it is re-added at either end.
            epgQueue.remove(streamId)
            if (priority) {
                epgPriorityQueued.add(streamId)
                epgQueue.addFirst(streamId)
            } else {
                epgPriorityQueued.remove(streamId)
                epgQueue.addLast(streamId)
            }
            StreamLog.debug("EPG", "queue stream=$streamId name=${channelName.orEmpty()} priority=$priority size=${epgQueue.size}")
            // New entries are served by the running worker or by a new one started here.
            startSmallEpgQueueIfNeeded()
        }
    }

    /**
     * Fetches catch-up listings straight from the provider for the catch-up list flow only. It
     * does not read or write the cache or epgData, and leaves fullEpg unchanged.
     */
    fun loadFullEpg(streamId: Int, channelName: String? = null, archiveDays: Int = 0) {
        scope.launch {
            _catchupEpg.value = UiState(isLoading = true)
            val best = fetchBestCatchupEpg(streamId, channelName, archiveDays)
            if (best != null && best.epgListings.isNotEmpty()) {
                _catchupEpg.value = UiState(data = best.epgListings)
            } else {
                _catchupEpg.value = UiState(error = "No EPG data available for this channel")
            }
        }
    }

    /**
     * Both screen flows come from one response, so the full guide and the catch-up list show the
     * same rows.
     */
    private fun setCatchupScreenEpg(response: EpgResponse) {
        _fullEpg.value = UiState(data = response)
        _catchupEpg.value = UiState(data = response.epgListings)
    }

    /**
     * Fills the full guide screen. The cache is tried first, then either the catch-up fetch (when
     * archive history is required), the M3U guide, or Xtream simple_data_table with short_epg as
     * fallback. Each successful source is cached, shown on both screen flows and published into
     * epgData.
     */
    fun loadFullEpgForChannel(streamId: Int, requireArchiveHistory: Boolean = false, channelName: String? = null, archiveDays: Int = 0) {
        scope.launch {
            _fullEpg.value = UiState(isLoading = true)

            cacheProvider()?.getEpg(streamId)?.let { cached ->
                val archiveCutoff = System.currentTimeMillis() / 1000
                // A row counts as archive when the provider flags it with 1, or when it has both
                // timestamps and has already ended.
                val hasArchive = cached.epgListings.any { listing ->
                    listing.hasArchive == 1 || (listing.startTimestamp > 0 && listing.stopTimestamp > 0 && listing.stopTimestamp <= archiveCutoff)
                }
                val needsMoreDays = needsMoreCatchupDays(cached, archiveDays)
                // Cached rows are reused when no archive is needed, or when they include archive
                // rows and cover enough past days.
                if (!requireArchiveHistory || (hasArchive && !needsMoreDays)) {
                    StreamLog.debug("EPG", "catchup cache stream=$streamId name=${channelName.orEmpty()} rows=${cached.epgListings.size} days=${pastArchiveDayCount(cached)} reuse=true")
                    setCatchupScreenEpg(cached)
                    val newMap = _epgData.value.toMutableMap()
                    newMap[streamId] = cached
                    _epgData.value = newMap
                    return@launch
                }
                StreamLog.debug("EPG", "catchup cache stream=$streamId name=${channelName.orEmpty()} rows=${cached.epgListings.size} days=${pastArchiveDayCount(cached)} reuse=false")
            }

            // When archive history is required, skip M3U and use the catch-up fetch.
            if (requireArchiveHistory) {
                // The catch-up fetch keeps the same day requirement, so this result is the best of
                // up to three sources.
                val catchup = fetchBestCatchupEpg(streamId, channelName, archiveDays)
                if (catchup != null && catchup.epgListings.isNotEmpty()) {
                    cacheProvider()?.putEpg(streamId, catchup)
                    setCatchupScreenEpg(catchup)
                    val newMap = _epgData.value.toMutableMap()
                    newMap[streamId] = catchup
                    _epgData.value = newMap
                } else {
                    _fullEpg.value = UiState(error = "No EPG data available for this channel")
                }
                return@launch
            }

            // When an M3U repository is present it is the only source here, and Xtream is never
            // asked.
            val m3uRepo = m3uRepoProvider()
            if (m3uRepo != null) {
                when (val result = m3uRepo.getEpgForChannel(streamId, channelName)) {
                    is Result.Success -> {
                        if (result.data.epgListings.isEmpty()) {
                            _fullEpg.value = UiState(error = "No EPG data available for this channel")
                        } else {
                            cacheProvider()?.putEpg(streamId, result.data)
                            setCatchupScreenEpg(result.data)
                            val newMap = _epgData.value.toMutableMap()
                            newMap[streamId] = result.data
                            _epgData.value = newMap
                        }
                    }
                    is Result.Error -> {
                        _fullEpg.value = UiState(error = result.message)
                    }
                    else -> {
                        _fullEpg.value = UiState(error = "No EPG data available")
                    }
                }
                return@launch
            }
            val repo = repoProvider()

            // Try simple_data_table first, then fall back to short_epg.
            awaitProviderRequestSlot("full-simple stream=$streamId")
            if (repo == null) { _fullEpg.value = UiState(error = "No EPG data available"); return@launch }
            // simple_data_table is asked first. Either an empty success or an error leads to one
            // 100-row short_epg request, each after its own slot wait.
            when (val result = repo.getSimpleEpg(streamId)) {
                is Result.Success -> {
                    // An empty short_epg success is still cached and shown, because only the
                    // simple result is checked for emptiness.
                    if (result.data.epgListings.isEmpty()) {
                        awaitProviderRequestSlot("full-short stream=$streamId")
                        when (val shortResult = repo.getShortEpg(streamId, 100)) {
                            is Result.Success -> {
                                cacheProvider()?.putEpg(streamId, shortResult.data)
                                setCatchupScreenEpg(shortResult.data)
                                val newMap = _epgData.value.toMutableMap()
                                newMap[streamId] = shortResult.data
                                _epgData.value = newMap
                            }
                            is Result.Error -> {
                                _fullEpg.value = UiState(error = "No EPG data available for this channel")
                            }
                            else -> {
                                _fullEpg.value = UiState(error = "No EPG data available")
                            }
                        }
                    } else {
                        cacheProvider()?.putEpg(streamId, result.data)
                        setCatchupScreenEpg(result.data)
                        val newMap = _epgData.value.toMutableMap()
                        newMap[streamId] = result.data
                        _epgData.value = newMap
                    }
                }
                is Result.Error -> {
                    // On a simple_data_table error the short_epg message is shown if that call
                    // also fails, unlike the empty-simple branch above.
                    awaitProviderRequestSlot("full-short-fallback stream=$streamId")
                    when (val shortResult = repo.getShortEpg(streamId, 100)) {
                        is Result.Success -> {
                            cacheProvider()?.putEpg(streamId, shortResult.data)
                            setCatchupScreenEpg(shortResult.data)
                            val newMap = _epgData.value.toMutableMap()
                            newMap[streamId] = shortResult.data
                            _epgData.value = newMap
                        }
                        is Result.Error -> {
                            _fullEpg.value = UiState(error = shortResult.message)
                        }
                        else -> {
                            _fullEpg.value = UiState(error = "No EPG data available")
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Queues a channel for the guide grid with a 100-row fetch and guide-depth enrichment. A cache
     * hit is always published first. The provider is skipped only when the cached rows already
     * pass shouldEnrichGuideEpg and force is false. There is no cooldown check here.
     */
    fun loadFullGuideEpgForChannel(streamId: Int, channelName: String? = null, force: Boolean = false, priority: Boolean = false) {
        if (streamId <= 0) return
        if (!channelName.isNullOrBlank()) epgChannelNames[streamId] = channelName
        scope.launch {
            val cached = cacheProvider()?.getEpg(streamId)
            if (cached != null) {
                val newMap = _epgData.value.toMutableMap()
                newMap[streamId] = cached
                _epgData.value = newMap
                epgLoaded.add(streamId)
                epgQueued.remove(streamId)
                epgQueue.remove(streamId)
                epgPriorityQueued.remove(streamId)
                epgFailedUntil.remove(streamId)
                // Cached rows deep enough for the grid end the call. Otherwise the marks set just
                // above are undone below.
                if (!force && !shouldEnrichGuideEpg(cached)) return@launch
            }
            epgLoaded.remove(streamId)
            epgQueued.remove(streamId)
            epgQueue.remove(streamId)
            epgPriorityQueued.remove(streamId)
            // Both refresh marks make the worker skip its cache shortcut and call the provider
            // even though a cached row exists.
            epgFullGuideQueued.add(streamId)
            epgProviderRefreshQueued.add(streamId)
            epgFailedUntil.remove(streamId)
            epgQueued.add(streamId)
            if (priority) {
                epgPriorityQueued.add(streamId)
                epgQueue.addFirst(streamId)
            } else {
                epgPriorityQueued.remove(streamId)
                epgQueue.addLast(streamId)
            }
            StreamLog.debug("EPG", "queue-full-guide stream=$streamId name=${channelName.orEmpty()} priority=$priority size=${epgQueue.size}")
            startSmallEpgQueueIfNeeded()
        }
    }

    /**
     * Discards everything known about the channel and queues it at the front. The priority and
     * provider-refresh marks mean it is fetched again without waiting behind other channels.
     */
    fun refreshEpgForChannel(streamId: Int, channelName: String? = null) {
        if (streamId <= 0) return
        if (!channelName.isNullOrBlank()) epgChannelNames[streamId] = channelName
        scope.launch {
            // Clearing happens inside the same coroutine before queueing, so the old cache entry
            // is already gone when the worker reaches this id.
            clearEpgForChannelInternal(streamId)
            epgQueued.add(streamId)
            epgQueue.remove(streamId)
            epgPriorityQueued.add(streamId)
            epgProviderRefreshQueued.add(streamId)
            epgQueue.addFirst(streamId)
            StreamLog.debug("EPG", "manual refresh stream=$streamId name=${channelName.orEmpty()}")
            startSmallEpgQueueIfNeeded()
        }
    }

    /**
     * Same clearing as refresh, but nothing is queued afterwards.
     */
    fun clearEpgForChannel(streamId: Int) {
        if (streamId <= 0) return
        scope.launch { clearEpgForChannelInternal(streamId) }
    }

    /**
     * Resets every mark, the queue, the channel names and all three flows, and cancels the worker.
     * A later load starts from an empty state.
     */
    fun clear() {
        epgLoaded.clear()
        epgQueued.clear()
        epgPriorityQueued.clear()
        epgFullGuideQueued.clear()
        epgProviderRefreshQueued.clear()
        epgQueue.clear()
        // Cancelling stops a worker that is between steps, and nulling the job lets the next queue
        // request start a fresh one.
        epgQueueJob?.cancel()
        epgQueueJob = null
        epgFailedUntil.clear()
        epgChannelNames.clear()
        _epgData.value = emptyMap()
        _fullEpg.value = UiState()
        _catchupEpg.value = UiState()
    }

    /**
     * Cancels pending automatic queue entries for the given streams.
     */
    fun cancelQueuedEpgForChannels(streamIds: Collection<Int>) {
        // An empty collection launches nothing; non-positive ids are filtered out inside the
        // coroutine.
        if (streamIds.isEmpty()) return
        scope.launch {
            val ids = streamIds.filter { it > 0 }.toSet()
            if (ids.isEmpty()) return@launch
            ids.forEach { streamId ->
                if (streamId in epgPriorityQueued) return@forEach
                epgQueued.remove(streamId)
                epgQueue.remove(streamId)
                epgFullGuideQueued.remove(streamId)
                StreamLog.debug("EPG", "queue cancelled stream=$streamId reason=offscreen/category-change")
            }
        }
    }

    /**
     * Starts the five-minute cooldown from the current time; any later publish for the id removes
     * it.
     */
    private fun markEpgFailed(streamId: Int) {
        epgFailedUntil[streamId] = System.currentTimeMillis() + EPG_RETRY_COOLDOWN_MS
    }

    /**
     * Common publish step for queue results. storeInCache false shows rows without caching them,
     * so a later load still finds no cache entry for the shallow data.
     */
    internal suspend fun publishEpgForChannel(streamId: Int, data: EpgResponse, storeInCache: Boolean) {
        if (storeInCache) {
            cacheProvider()?.putEpg(streamId, data)
        }
        val newMap = _epgData.value.toMutableMap()
        newMap[streamId] = data
        _epgData.value = newMap
        epgLoaded.add(streamId)
        epgFailedUntil.remove(streamId)
    }

    /**
     * Starts the worker only if none is running. The worker prunes the cache once, then serves ids
     * from the front of the deque until it is empty, including ids added while it runs. It handles
     * one id at a time.
     */
    private fun startSmallEpgQueueIfNeeded() {
        if (epgQueueJob?.isActive == true) return
        epgQueueJob = scope.launch {
            // Pruning runs before the first cache read of each worker run.
            cacheProvider()?.pruneOldEpgCache()
            while (epgQueue.isNotEmpty()) {
                // Every flag for the id is read and cleared as it leaves the queue, so a later
                // request starts with clean flags.
                val streamId = epgQueue.removeFirst()
                val priority = streamId in epgPriorityQueued
                epgPriorityQueued.remove(streamId)
                val needsFullGuideRefresh = epgFullGuideQueued.remove(streamId)
                val needsProviderRefresh = epgProviderRefreshQueued.remove(streamId)
                epgQueued.remove(streamId)
                val cached = cacheProvider()?.getEpg(streamId)
                // Without a refresh mark, an existing cache row is published instead of calling
                // the provider, and the worker moves on with no spacing delay.
                if (cached != null && !needsProviderRefresh && !needsFullGuideRefresh) {
                    val newMap = _epgData.value.toMutableMap()
                    newMap[streamId] = cached
                    _epgData.value = newMap
                    epgLoaded.add(streamId)
                    epgFailedUntil.remove(streamId)
                    continue
                }
                // Skips ids published while they waited, for example by a cache load, unless a
                // provider refresh was asked for.
                if (streamId in epgLoaded && !needsProviderRefresh) continue

                // Spacing is 500 ms either way. With the last start at 1000 and now 1200, the
                // worker waits 300 ms; after 600 ms or more it does not wait.
                val now = System.currentTimeMillis()
                val spacing = if (priority) EPG_PRIORITY_REQUEST_SPACING_MS else EPG_NORMAL_REQUEST_SPACING_MS
                val waitMs = spacing - (now - lastSmallEpgRequestAt)
                if (waitMs > 0) delay(waitMs)
                lastSmallEpgRequestAt = System.currentTimeMillis()

                // The name stored by the most recent load call that gave a non-blank name, or
                // null.
                val name = epgChannelNames[streamId]
                if (needsProviderRefresh) {
                    StreamLog.debug("EPG", "provider refresh stream=$streamId name=${name.orEmpty()} priority=$priority")
                }
                val repo = repoProvider()
                // With an M3U provider active, only its XMLTV guide is used.
                val m3uRepo = m3uRepoProvider()
                // M3U results skip short_epg, Stalker and enrichment, and mark the id failed when
                // the guide has no rows or the call fails.
                if (m3uRepo != null) {
                    when (val result = m3uRepo.getEpgForChannel(streamId, name)) {
                        is Result.Success -> {
                            StreamLog.debug("EPG", "xmltv stream=$streamId name=${name.orEmpty()} rows=${result.data.epgListings.size}")
                            if (result.data.epgListings.isNotEmpty()) {
                                publishEpgForChannel(streamId, result.data, true)
                            } else {
                                markEpgFailed(streamId)
                            }
                        }
                        is Result.Error -> {
                            StreamLog.debug("EPG", "xmltv failed stream=$streamId name=${name.orEmpty()}: ${result.message}")
                            markEpgFailed(streamId)
                        }
                        else -> markEpgFailed(streamId)
                    }
                    continue
                }

                // 100 rows for full-guide requests, 20 for priority channels and 10 for background
                // channels.
                val limit = when {
                    needsFullGuideRefresh -> 100
                    priority -> 20
                    else -> 10
                }
                val shortStart = System.currentTimeMillis()
                // The slot wait comes after the worker's own spacing, so both delays can add up
                // for one id.
                awaitProviderRequestSlot("queue-short stream=$streamId")
                when (val result = repo?.getShortEpg(streamId, limit)) {
                    is Result.Success -> {
                        val shortMs = System.currentTimeMillis() - shortStart
                        val shallowCount = result.data.epgListings.size
                        StreamLog.debug("EPG", "short_epg stream=$streamId name=${name.orEmpty()} priority=$priority limit=$limit rows=$shallowCount ms=$shortMs")
                        // Stalker is tried only for non-priority ids with a name; a priority id
                        // with no rows goes straight to the cooldown.
                        if (result.data.epgListings.isEmpty()) {
                            // Non-priority loads with a channel name fall back to the Stalker EPG.
                            val stalkerResult = if (!priority && !name.isNullOrBlank()) {
                                awaitProviderRequestSlot("queue-stalker stream=$streamId")
                                repo?.getStalkerEpg(streamId, name)
                            } else null
                            // A non-empty Stalker result is cached and published. An empty Stalker
                            // success, a skipped Stalker call or a failed one all start the
                            // cooldown; only the log line differs.
                            if (stalkerResult is Result.Success && stalkerResult.data.epgListings.isNotEmpty()) {
                                StreamLog.debug("EPG", "stalker fallback stream=$streamId name=${name.orEmpty()} rows=${stalkerResult.data.epgListings.size}")
                                publishEpgForChannel(streamId, stalkerResult.data, true)
                            } else if (stalkerResult is Result.Success) {
                                StreamLog.debug("EPG", "empty stream=$streamId name=${name.orEmpty()} source=short+stalker")
                                markEpgFailed(streamId)
                            } else if (priority) {
                                StreamLog.debug("EPG", "empty priority stream=$streamId name=${name.orEmpty()} source=short")
                                markEpgFailed(streamId)
                            } else {
                                StreamLog.debug("EPG", "failed stream=$streamId name=${name.orEmpty()} source=short+stalker")
                                markEpgFailed(streamId)
                            }
                        } else {
                            // Background loads never enrich. Full-guide loads use the 12-row /
                            // 18-hour rule, and priority loads the 5-row / 3-hour rule.
                            val shouldEnrich = when {
                                needsFullGuideRefresh -> shouldEnrichGuideEpg(result.data)
                                priority -> shouldEnrichFocusedEpg(result.data)
                                else -> false
                            }
                            // A shallow short_epg payload is shown but not cached.
                            publishEpgForChannel(streamId, result.data, storeInCache = !shouldEnrich)
                            if (shouldEnrich) {
                                StreamLog.debug("EPG", "enrich queued stream=$streamId name=${name.orEmpty()} full=${needsFullGuideRefresh} shortRows=$shallowCount")
                                if (needsFullGuideRefresh) {
                                    // Enrichment runs in its own coroutine so the worker can move
                                    // to the next id while it runs.
                                    scope.launch { enrichGuideEpg(this@EpgCoordinator, result.data, streamId, name) }
                                } else {
                                    scope.launch { enrichFocusedEpg(this@EpgCoordinator, result.data, streamId, name) }
                                }
                            }
                        }
                    }
                    else -> {
                        // Also reached when there is no repository, since the call then returns
                        // null.
                        val shortMs = System.currentTimeMillis() - shortStart
                        // Non-priority loads with a channel name fall back to the Stalker EPG.
                        if (!priority && !name.isNullOrBlank()) {
                            StreamLog.debug("EPG", "short_epg failed stream=$streamId name=$name ms=$shortMs; trying stalker")
                            awaitProviderRequestSlot("queue-stalker-fallback stream=$streamId")
                            when (val stalkerResult = repo?.getStalkerEpg(streamId, name)) {
                                is Result.Success -> {
                                    if (stalkerResult.data.epgListings.isNotEmpty()) {
                                        StreamLog.debug("EPG", "stalker fallback stream=$streamId name=$name rows=${stalkerResult.data.epgListings.size}")
                                        publishEpgForChannel(streamId, stalkerResult.data, true)
                                    } else {
                                        StreamLog.debug("EPG", "empty stream=$streamId name=$name source=stalker")
                                        markEpgFailed(streamId)
                                    }
                                }
                                else -> {
                                    StreamLog.debug("EPG", "failed stream=$streamId name=$name source=stalker")
                                    markEpgFailed(streamId)
                                }
                            }
                        } else {
                            // Priority and unnamed ids get no fallback when short_epg fails and go
                            // straight into the five-minute cooldown.
                            StreamLog.debug("EPG", "short_epg failed priority stream=$streamId name=${name.orEmpty()} ms=$shortMs")
                            markEpgFailed(streamId)
                        }
                    }
                }
            }
        }
    }
}
