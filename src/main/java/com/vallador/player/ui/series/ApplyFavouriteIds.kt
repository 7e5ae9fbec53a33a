/*
 * Forwards the current set of favourite series ids to the series adapter.
 */
package com.vallador.player.ui.series

internal suspend fun SeriesFragment.applyFavouriteIds(favouriteIds: Set<Int>) {
    seriesAdapter.updateFavouriteIds(favouriteIds)
}
