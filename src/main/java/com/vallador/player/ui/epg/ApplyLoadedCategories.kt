/*
 * Applies a loaded category list: a non-empty list replaces the shown categories, while a finished
 * state without data asks the view model to load them again.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.Category
import com.vallador.player.ui.UiState

internal suspend fun EpgFragment.applyLoadedCategories(state: UiState<List<Category>>) {
    if (!state.data.isNullOrEmpty()) {
        currentCategories = state.data
        categoryAdapter.submitList(state.data)
        // With no category chosen yet, the first one is selected and its channels load.
        if (selectedCategoryId == null) {
            val first = state.data.first()
            selectedCategoryId = first.categoryId
            categoryAdapter.setSelected(first.categoryId)
            loadChannelsForCategory(first.categoryId)
        }
    } else if (state.data == null && !state.isLoading) {
        viewModel.loadLiveCategories()
    }
}
