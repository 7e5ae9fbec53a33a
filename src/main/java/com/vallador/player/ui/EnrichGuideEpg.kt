/*
 * Guide-side twin of the focused enrichment: the short EPG is the baseline, the simple table is
 * requested first, and the Stalker lookup is gated by shouldEnrichGuideEpg instead. Slot requests
 * and log lines carry a guide prefix, so the two paths can be told apart. Candidates replace the
 * best-so-far only when isRicherEpg ranks them higher, while failures and a null repository only
 * produce a log line.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.repository.Result
import com.vallador.player.utils.StreamLog

// Guide variant: tries the simple EPG table, then the Stalker EPG, and publishes the result if it is richer.
internal suspend fun enrichGuideEpg(
    coordinator: EpgCoordinator,
    shortEpg: EpgResponse,
    streamId: Int,
    channelName: String?
) {
    var currentEpg = shortEpg
    val repo = coordinator.repoProvider()
    val simpleStartedAt = System.currentTimeMillis()
    // Suspends until the coordinator grants a provider slot; the label names this guide step and
    // the stream.
    coordinator.awaitProviderRequestSlot("guide-simple stream=$streamId")
    val simpleResult = repo?.getSimpleEpg(streamId)
    if (simpleResult is Result.Success) {
        val richer = simpleResult.data
        val elapsed = System.currentTimeMillis() - simpleStartedAt
        StreamLog.debug(
            "EPG",
            "guide simple_data_table stream=$streamId name=${channelName.orEmpty()} rows=${richer.epgListings.size} ms=$elapsed"
        )
        if (coordinator.isRicherEpg(richer, currentEpg)) {
            currentEpg = richer
        }
    } else {
        val elapsed = System.currentTimeMillis() - simpleStartedAt
        StreamLog.debug(
            "EPG",
            "guide simple_data_table failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed"
        )
    }

    // Because currentEpg may already hold the simple-table result, the gate judges that result,
    // not the original short EPG.
    if (coordinator.shouldEnrichGuideEpg(currentEpg) && !channelName.isNullOrBlank()) {
        val stalkerStartedAt = System.currentTimeMillis()
        coordinator.awaitProviderRequestSlot("guide-stalker stream=$streamId")
        val stalkerResult = repo?.getStalkerEpg(streamId, channelName)
        if (stalkerResult is Result.Success) {
            val richer = stalkerResult.data
            val elapsed = System.currentTimeMillis() - stalkerStartedAt
            StreamLog.debug(
                "EPG",
                "guide stalker_epg stream=$streamId name=${channelName.orEmpty()} rows=${richer.epgListings.size} ms=$elapsed"
            )
            // Comparing against currentEpg means Stalker data must beat the simple-table result
            // when one was accepted.
            if (coordinator.isRicherEpg(richer, currentEpg)) {
                currentEpg = richer
            }
        } else {
            val elapsed = System.currentTimeMillis() - stalkerStartedAt
            StreamLog.debug(
                "EPG",
                "guide stalker_epg failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed"
            )
        }
    }

    // Publishes only a replacement that still beats shortEpg; otherwise the short rows are kept
    // and only logged.
    if (currentEpg !== shortEpg && coordinator.isRicherEpg(currentEpg, shortEpg)) {
        StreamLog.debug(
            "EPG",
            "guide enrich publish stream=$streamId name=${channelName.orEmpty()} oldRows=${shortEpg.epgListings.size} newRows=${currentEpg.epgListings.size}"
        )
        coordinator.publishEpgForChannel(streamId, currentEpg, true)
    } else {
        StreamLog.debug(
            "EPG",
            "guide enrich kept short stream=$streamId name=${channelName.orEmpty()} rows=${shortEpg.epgListings.size}"
        )
    }
}
