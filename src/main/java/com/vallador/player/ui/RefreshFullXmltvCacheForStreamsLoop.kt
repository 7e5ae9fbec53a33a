/*
 * Matches each live stream against a parsed XMLTV guide, saves the listings it finds to the cache
 * repository, and merges them into the shared EPG state in batches. The counters arrive as IntRef
 * so the caller can read the final checked, matched and saved totals. The unmatched list collects
 * at most 20 diagnostic lines. Progress and log callbacks fire every 25 checked streams and once
 * more at the last stream.
 */
package com.vallador.player.ui

import com.vallador.player.data.api.XmltvParser
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun EpgCoordinator.refreshFullXmltvCacheForStreamsLoop(
    streams: List<LiveStream>,
    parsed: XmltvParser.XmltvGuide,
    cacheSaved: Ref.IntRef,
    matched: Ref.IntRef,
    unmatched: MutableList<String>,
    checked: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    onLog: (String) -> Unit,
) {
    // Keyed by streamId in insertion order; a repeated streamId overwrites its earlier pending
    // entry.
    val pendingMap = LinkedHashMap<Int, EpgResponse>()

    // Merges pending results into the EPG state once 25 have piled up, or whenever forced.
    fun publishBatch(force: Boolean = false) {
        if (pendingMap.isEmpty()) return
        if (!force && pendingMap.size < 25) return

        val merged = _epgData.value.toMutableMap()
        merged.putAll(pendingMap)
        pendingMap.clear()
        _epgData.value = merged
    }

    for (stream in streams) {
        currentCoroutineContext().ensureActive()

        val fuzzyChannelId = XmltvParser.findBestChannelId(parsed, stream.epgChannelId, stream.name)
        val listingChannelId = XmltvParser.findBestProgrammableChannelId(parsed, stream.epgChannelId, stream.name)
        // A channel that has programmes wins over the plain id/name match, and rawListings counts
        // that channel's raw programmes for the diagnostic.
        val matchedChannelId = listingChannelId ?: fuzzyChannelId
        val rawListings = matchedChannelId?.let { parsed.programmes[it]?.size ?: 0 } ?: 0
        val epg = XmltvParser.getEpgForChannel(parsed, stream.epgChannelId, stream.name)
        if (epg.epgListings.isEmpty()) {
            if (unmatched.size < 20) {
                val wantedId = stream.epgChannelId?.takeIf { it.isNotBlank() } ?: "no tvg-id"
                // Reasons are tested from the broadest failure down: no channel at all, then a
                // channel with zero programmes, then listings that yielded nothing usable.
                val reason = when {
                    fuzzyChannelId == null -> "no XMLTV id/name match"
                    rawListings == 0 -> "matched XMLTV channel '$fuzzyChannelId' but it has 0 programmes"
                    listingChannelId == null -> "matched XMLTV channel '$fuzzyChannelId' but no usable listings"
                    else -> "matched id '$listingChannelId' but no usable listings"
                }
                unmatched += "${stream.name} [$wantedId] — $reason"
            }
        } else {
            // The cache write runs on the IO dispatcher and is counted only when a repository is
            // returned; the stream goes into pendingMap either way.
            cacheProvider()?.let { repository ->
                withContext(Dispatchers.IO) {
                    repository.putEpg(stream.streamId, epg)
                }
                cacheSaved.element++
            }
            pendingMap[stream.streamId] = epg
            epgLoaded += stream.streamId
            epgFailedUntil.remove(stream.streamId)
            matched.element++
        }
        checked.element++
        if (checked.element == streams.size || checked.element % 25 == 0) {
            publishBatch(force = checked.element == streams.size)
            onProgress.invoke(checked.element, streams.size, matched.element)
            onLog.invoke("Matching downloaded XMLTV locally: ${checked.element}/${streams.size} channels · matched ${matched.element} · cache saved ${cacheSaved.element}")
        }
    }
    publishBatch(force = true)
}
