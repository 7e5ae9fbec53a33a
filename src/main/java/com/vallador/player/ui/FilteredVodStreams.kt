/*
 * Chooses which VOD streams to show. A non-blank normalised query searches every stream's
 * normalised name and ignores the category. Otherwise the favourites, latest and continue ids pick
 * their builders, followed by sortVodStreams. Any other id, null included, is handed with sortMode
 * to cachedVodStreams.
 */
package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.VodStream

internal fun filteredVodStreams(
    state: UiState<List<VodStream>>,
    viewModel: HomeViewModel,
    query: String,
    sortMode: MediaSortMode,
    catId: String?,
    history: List<WatchHistoryEntity>,
    favs: List<FavouriteEntity>,
): List<VodStream> {
    // Missing data is treated as an empty list, so every branch yields a list.
    val all = state.data ?: emptyList()
    val normalisedQuery = viewModel.normaliseMediaSearch(query)
    if (normalisedQuery.isNotBlank()) {
        val filtered =
            all.filter {
                viewModel.normaliseMediaSearch(it.name).contains(normalisedQuery)
            }
        return viewModel.sortVodStreams(filtered, sortMode)
    }
    return when (catId) {
        "__xstream_vod_favourites" ->
            viewModel.sortVodStreams(
                viewModel.buildFavouriteVodStreams(all, favs),
                sortMode,
            )
        "__xstream_vod_latest" ->
            viewModel.sortVodStreams(viewModel.buildLatestVodStreams(all), sortMode)
        "__xstream_vod_continue" ->
            viewModel.sortVodStreams(
                viewModel.buildContinueVodStreams(all, history),
                sortMode,
            )
        else ->
            viewModel.cachedVodStreams(
                all,
                catId,
                sortMode,
            )
    }
}
