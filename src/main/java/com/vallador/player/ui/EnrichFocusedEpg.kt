/*
 * Upgrades a short EPG response by asking two provider sources in turn and keeping whichever
 * result the coordinator ranks as richer. Before each provider call it suspends in
 * awaitProviderRequestSlot, with a label that names the step and the stream. Every lookup is timed
 * and logged, and a failed or absent result leaves the best-so-far unchanged. Publishing happens
 * at most once, at the end.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.repository.Result
import com.vallador.player.utils.StreamLog

// Tries the simple EPG table, then the Stalker EPG, and publishes the result if it is richer than the short EPG.
internal suspend fun enrichFocusedEpg(
    coordinator: EpgCoordinator,
    shortEpg: EpgResponse,
    streamId: Int,
    channelName: String?
) {
    // Best response so far; it is replaced only when isRicherEpg ranks a candidate above it.
    var currentEpg = shortEpg
    val repo = coordinator.repoProvider()
    val simpleStartedAt = System.currentTimeMillis()
    coordinator.awaitProviderRequestSlot("enrich-simple stream=$streamId")
    // A null repository makes this null, which fails the Success check and is logged as a failure.
    val simpleResult = repo?.getSimpleEpg(streamId)
    if (simpleResult is Result.Success) {
        val richer = simpleResult.data
        val elapsed = System.currentTimeMillis() - simpleStartedAt
        StreamLog.debug(
            "EPG",
            "simple_data_table stream=$streamId name=${channelName.orEmpty()} rows=${richer.epgListings.size} ms=$elapsed"
        )
        if (coordinator.isRicherEpg(richer, currentEpg)) {
            currentEpg = richer
        }
    } else {
        val elapsed = System.currentTimeMillis() - simpleStartedAt
        StreamLog.debug(
            "EPG",
            "simple_data_table failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed"
        )
    }

    // The Stalker lookup needs a non-blank name and runs only if the coordinator still finds the
    // current best worth enriching.
    if (coordinator.shouldEnrichFocusedEpg(currentEpg) && !channelName.isNullOrBlank()) {
        val stalkerStartedAt = System.currentTimeMillis()
        coordinator.awaitProviderRequestSlot("enrich-stalker stream=$streamId")
        val stalkerResult = repo?.getStalkerEpg(streamId, channelName)
        if (stalkerResult is Result.Success) {
            val richer = stalkerResult.data
            val elapsed = System.currentTimeMillis() - stalkerStartedAt
            StreamLog.debug(
                "EPG",
                "stalker_epg stream=$streamId name=${channelName.orEmpty()} rows=${richer.epgListings.size} ms=$elapsed"
            )
            if (coordinator.isRicherEpg(richer, currentEpg)) {
                currentEpg = richer
            }
        } else {
            val elapsed = System.currentTimeMillis() - stalkerStartedAt
            StreamLog.debug(
                "EPG",
                "stalker_epg failed stream=$streamId name=${channelName.orEmpty()} ms=$elapsed"
            )
        }
    }

    // The identity test skips publishing when no source won, so an unchanged short EPG is not
    // republished here.
    if (currentEpg !== shortEpg && coordinator.isRicherEpg(currentEpg, shortEpg)) {
        StreamLog.debug(
            "EPG",
            "enrich publish stream=$streamId name=${channelName.orEmpty()} oldRows=${shortEpg.epgListings.size} newRows=${currentEpg.epgListings.size}"
        )
        coordinator.publishEpgForChannel(streamId, currentEpg, true)
    } else {
        StreamLog.debug(
            "EPG",
            "enrich kept short stream=$streamId name=${channelName.orEmpty()} rows=${shortEpg.epgListings.size}"
        )
    }
}
