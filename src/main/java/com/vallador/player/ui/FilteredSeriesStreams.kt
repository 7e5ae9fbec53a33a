/*
 * Chooses which series to show. A non-blank normalised query overrides the category and matches
 * against every series name normalised the same way. Otherwise the favourites, latest and continue
 * ids pick their builders, whose output goes through sortSeriesStreams. Any other id, including
 * null, goes to cachedSeriesStreams along with sortMode.
 */
package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.SeriesStream

internal fun filteredSeriesStreams(
    state: UiState<List<SeriesStream>>,
    viewModel: HomeViewModel,
    query: String,
    sortMode: MediaSortMode,
    catId: String?,
    history: List<WatchHistoryEntity>,
    favs: List<FavouriteEntity>,
): List<SeriesStream> {
    // A state with no data yet becomes an empty list, so each branch still returns a list.
    val all = state.data ?: emptyList()
    val normalisedQuery = viewModel.normaliseMediaSearch(query)
    if (normalisedQuery.isNotBlank()) {
        val filtered =
            all.filter {
                viewModel.normaliseMediaSearch(it.name).contains(normalisedQuery)
            }
        return viewModel.sortSeriesStreams(filtered, sortMode)
    }
    return when (catId) {
        "__xstream_series_favourites" ->
            viewModel.sortSeriesStreams(
                viewModel.buildFavouriteSeriesStreams(all, favs),
                sortMode,
            )
        "__xstream_series_latest" ->
            viewModel.sortSeriesStreams(viewModel.buildLatestSeriesStreams(all), sortMode)
        "__xstream_series_continue" ->
            viewModel.sortSeriesStreams(
                viewModel.buildContinueSeriesStreams(all, history),
                sortMode,
            )
        else ->
            viewModel.cachedSeriesStreams(
                all,
                catId,
                sortMode,
            )
    }
}
