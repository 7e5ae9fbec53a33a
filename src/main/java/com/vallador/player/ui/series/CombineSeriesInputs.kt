/*
 * Builds the tuple consumed by applySeriesState: the category state unchanged, three fixed
 * pseudo-categories, and the lock keys.
 */
package com.vallador.player.ui.series

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.Category
import com.vallador.player.ui.UiState

// Pairs the category state with the pinned pseudo-categories; history and favourites only trigger re-emission.
internal suspend fun combineSeriesInputs(
    state: UiState<List<Category>>,
    history: List<WatchHistoryEntity>,
    favs: List<FavouriteEntity>,
    lockKeys: Set<String>
): Triple<UiState<List<Category>>, List<Category>, Set<String>> {
    // A new list is built on every call, and its order is the order these entries take at the top
    // of the category column, ahead of real categories.
    val specials = listOf(
        Category("__xstream_series_continue", "Continue Watching"),
        Category("__xstream_series_favourites", "Favourites"),
        Category("__xstream_series_latest", "Latest Added/Updated")
    )
    return Triple(state, specials, lockKeys)
}
