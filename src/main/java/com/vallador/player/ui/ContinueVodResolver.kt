package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.VodStream

/**
 * Resolves a Continue-watching history row to its [VodStream] in [all], or builds
 * a stub from the row itself when the stream is not there.
 */
internal fun continueVodResolver(all: List<VodStream>): (WatchHistoryEntity) -> VodStream = { entry ->
    all.firstOrNull { it.streamId == entry.streamId }
        ?: VodStream(
            name = entry.name,
            streamId = entry.streamId,
            streamIcon = entry.streamIcon,
            categoryId = entry.categoryId,
            containerExtension = entry.containerExtension.ifBlank { "mkv" },
        )
}
