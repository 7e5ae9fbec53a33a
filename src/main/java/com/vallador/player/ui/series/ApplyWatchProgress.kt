/*
 * Builds a map from id to resume position out of watch history and hands it to the series adapter.
 */
package com.vallador.player.ui.series

import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.HomeViewModel.Companion.WATCHED_MS

// Only partly watched series entries carry a progress marker.
internal suspend fun SeriesFragment.applyWatchProgress(history: List<WatchHistoryEntity>) {
    // Keeps entries strictly between RESUME_MIN_MS and WATCHED_MS, keyed by categoryId parsed as
    // an int; non-numeric ids are dropped, and for duplicate ids the last entry wins.
    seriesAdapter.updateWatchProgress(
        history.filter { it.type == "series" && it.positionMs > RESUME_MIN_MS && it.positionMs < WATCHED_MS }
            .mapNotNull { entry -> entry.categoryId.toIntOrNull()?.let { it to entry.positionMs } }
            .toMap()
    )
}
