package com.vallador.player.ui.series

import com.vallador.player.data.db.WatchHistoryEntity

// Only partly watched series entries carry a progress marker.
internal suspend fun SeriesFragment.applyWatchProgress(list: List<WatchHistoryEntity>) {
    // Keeps positions over 5 s and under 95 min (5,700,000 ms). Entries whose categoryId isn't an
    // integer are dropped. For duplicate ids, the last entry wins.
    seriesAdapter.updateWatchProgress(
        list.filter { it.type == "series" && it.positionMs > 5_000L && it.positionMs < 5_700_000L }
            .mapNotNull { entry -> entry.categoryId.toIntOrNull()?.let { it to entry.positionMs } }
            .toMap()
    )
}
