package com.vallador.player.ui.series

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.ui.UiState

/** Rows built from history and favourites for the series screen. */
object RecentAndFavouriteSeries {

    /**
     * Watched series, most recent first. A series history row keeps the series id in categoryId;
     * series whose category is not among [categories] are left out once categories are loaded.
     */
    fun computeRecentSeries(
        categories: UiState<List<Category>>,
        history: List<WatchHistoryEntity>,
        series: UiState<List<SeriesStream>>
    ): List<SeriesStream> {
        val all = series.data.orEmpty()
        val categoryIds = categories.data?.mapTo(HashSet()) { it.categoryId }
        return history.asSequence()
            .filter { it.type == "series" }
            .sortedByDescending { it.watchedAt }
            .mapNotNull { entry -> entry.categoryId.toIntOrNull() }
            .distinct()
            .mapNotNull { id -> all.firstOrNull { it.seriesId == id } }
            .filter { categoryIds == null || it.categoryId in categoryIds }
            .toList()
    }

    /** Favourite series in the order the favourites are listed. */
    fun computeFavoriteSeries(
        favourites: List<FavouriteEntity>,
        series: UiState<List<SeriesStream>>
    ): List<SeriesStream> {
        val all = series.data.orEmpty()
        return favourites.filter { it.type == "series" }
            .mapNotNull { fav -> all.firstOrNull { it.seriesId == fav.streamId } }
    }

    fun computeRecentSeriesIds(
        categories: List<Category>,
        history: List<WatchHistoryEntity>,
        series: UiState<List<SeriesStream>>
    ): Set<Int> = computeRecentSeries(UiState(data = categories), history, series).mapTo(HashSet()) { it.seriesId }
}
