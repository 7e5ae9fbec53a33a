/*
 * Renders the category column from the combined category state, pinned special categories and
 * parental-lock keys. With data, it drops categories hidden for series, puts the specials first,
 * and on first load selects a category and focuses the first row. While the state is still
 * loading, it shows the category spinner instead.
 */
package com.vallador.player.ui.series

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallador.player.data.models.Category
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.UiState

internal suspend fun SeriesFragment.applySeriesState(inputs: Triple<UiState<List<Category>>, List<Category>, Set<String>>) {
    val state = inputs.first
    val specials = inputs.second
    val lockKeys = inputs.third
    // Any emission ends a pull-to-refresh, whether or not it carries data.
    binding.refreshLayout.isRefreshing = false
    val cats = state.data
    if (cats != null) {
        binding.categoryLoading.visibility = View.GONE
        val hiddenIds = viewModel.getHiddenIds("series").value.toSet()
        val visibleCats = cats.filter { it.categoryId !in hiddenIds }
        // Specials always lead, so an ungated special is chosen before any real category.
        val merged = specials + visibleCats
        categoryAdapter.submitList(merged)
        categoryAdapter.setCountMap(viewModel.seriesCategoryCounts())
        if (selectedCategoryId == null && merged.isNotEmpty()) {
            // Prefers the first category that parental controls do not gate; if every one is
            // gated, the first is selected but its series are not filtered.
            val firstSelectable = merged.firstOrNull { !ParentalControlRepository.shouldGateCategory("series", it, lockKeys) }
                ?: merged.first()
            selectedCategoryId = firstSelectable.categoryId
            categoryAdapter.setSelected(firstSelectable.categoryId)
            if (!ParentalControlRepository.shouldGateCategory("series", firstSelectable, lockKeys)) {
                viewModel.filterSeriesByCategory(firstSelectable.categoryId)
            }
            binding.primaryList.scrollToPosition(0)
            // Focus the first category row two frames later.
            binding.primaryList.post {
                binding.primaryList.post {
                    (binding.primaryList.layoutManager as? LinearLayoutManager)
                        ?.findViewByPosition(0)
                        ?.requestFocus()
                }
            }
        }
    } else if (state.isLoading) {
        binding.categoryLoading.visibility = View.VISIBLE
    }
}
