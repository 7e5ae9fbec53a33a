package com.vallador.player.ui.series

internal suspend fun SeriesFragment.applyFavouriteIds(set: Set<Int>) {
    // The adapter gets the whole current set of favourite ids on every call.
    seriesAdapter.updateFavouriteIds(set)
}
