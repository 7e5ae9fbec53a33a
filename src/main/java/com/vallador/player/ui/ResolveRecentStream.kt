package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.LiveStream

/**
 * Resolves watch-history entries to [LiveStream] for recent rows.
 *
 * Matches by [LiveStream.streamId] first, then falls back to building a
 * minimal stream from the history entry.
 */
internal class ResolveRecentStream(
    private val all: List<LiveStream>,
) : (WatchHistoryEntity) -> LiveStream {
    /**
     * find keeps the first match, so duplicate stream IDs resolve to the earliest one; entries
     * with no match still get a row from history fields.
     */
    override fun invoke(entry: WatchHistoryEntity): LiveStream =
        all.find { it.streamId == entry.streamId }
            ?: LiveStream(
                name = entry.name,
                streamId = entry.streamId,
                streamIcon = entry.streamIcon,
                categoryId = entry.categoryId,
            )
}
