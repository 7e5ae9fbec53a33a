package com.vallador.player.ui.live

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.Category
import com.vallador.player.ui.UiState

internal class LiveCategoryCombiner : suspend (
    UiState<List<Category>>, List<WatchHistoryEntity>, List<FavouriteEntity>, Set<String>,
    List<String>
) -> Pair<Triple<UiState<List<Category>>, List<Category>, Set<String>>, List<String>> {
    override suspend fun invoke(
        categories: UiState<List<Category>>,
        history: List<WatchHistoryEntity>,
        favourites: List<FavouriteEntity>,
        lockKeys: Set<String>,
        categoryOrder: List<String>
    ): Pair<Triple<UiState<List<Category>>, List<Category>, Set<String>>, List<String>> {
        // Virtual categories shown ahead of the provider's categories
        val specials = listOf(
            Category("__xstream_live_recent", "Recently Watched"),
            Category("__xstream_live_favourites", "Favourites")
        )
        // Result shape is ((categories state, specials, lockKeys), categoryOrder); LiveCategoryUpdater
        // unpacks it in this same order, so both must change together.
        return Triple(categories, specials, lockKeys) to categoryOrder
    }
}
