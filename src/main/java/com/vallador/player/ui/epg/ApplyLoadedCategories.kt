package com.vallador.player.ui.epg

import com.vallador.player.data.models.Category
import com.vallador.player.ui.UiState

internal suspend fun EpgFragment.applyLoadedCategories(data: UiState<List<Category>>) {
    if (!data.data.isNullOrEmpty()) {
        currentCategories = data.data
        categoryAdapter.submitList(data.data)
        // Picks the first category only when none is selected yet, so a reload keeps the current
        // choice.
        if (selectedCategoryId == null) {
            val first = data.data.first()
            selectedCategoryId = first.categoryId
            categoryAdapter.setSelected(first.categoryId)
            loadChannelsForCategory(first.categoryId)
        }
    } else if (data.data == null && !data.isLoading) {
        viewModel.loadLiveCategories()
    }
}
