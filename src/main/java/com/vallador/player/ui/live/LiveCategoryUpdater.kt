/*
 * Applies the combined live category state to the fragment's views. While loading it shows a
 * spinner, and on error it shows the error text. When data arrives it drops hidden IDs, puts the
 * special categories first, applies the user order and submits the result to the category adapter.
 * On the first non-empty load the submit callback picks a start category and saves it in the view
 * model. It then selects and scrolls to that category, starts channel loading unless the category
 * is gated, and focuses it.
 */
package com.vallador.player.ui.live

import androidx.core.view.isVisible
import com.vallador.player.data.models.Category
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.UiState

internal class LiveCategoryUpdater(private val fragment: LiveFragment) :
    suspend (Pair<Triple<UiState<List<Category>>, List<Category>, Set<String>>, List<String>>) -> Unit {
    override suspend fun invoke(result: Pair<Triple<UiState<List<Category>>, List<Category>, Set<String>>, List<String>>) {
        val categoryInputs = result.first
        val categoryOrder  = result.second
        val state          = categoryInputs.first
        val specials       = categoryInputs.second
        val lockKeys       = categoryInputs.third

        // Every emission ends a pull-to-refresh, whatever the state.
        fragment.binding.swipeRefreshLayout.isRefreshing = false

        // Loading takes precedence, and an error is shown even if data is also present.
        when {
            state.isLoading -> fragment.binding.progressBar1.isVisible = true
            state.error != null -> {
                fragment.binding.progressBar1.isVisible             = false
                fragment.binding.textView2.text    = state.error
                fragment.binding.textView2.isVisible = true
            }
            state.data != null -> {
                fragment.binding.progressBar1.isVisible          = false
                fragment.binding.textView2.isVisible = false

                // Apply hidden-category filter
                val categories  = state.data
                val hiddenIds   = fragment.viewModel.getHiddenIds("live").value.toSet()
                val filtered    = categories.filter { it.categoryId !in hiddenIds }
                // Specials are never filtered, so a hidden ID only removes provider categories.
                val baseList    = specials + filtered

                // Apply user order
                val orderedList = fragment.applyLiveCategoryOrder(baseList, categoryOrder)

                // categoriesLoaded is set only inside the submit callback, so an empty list keeps
                // firstLoad true for a later emission.
                val firstLoad = !fragment.categoriesLoaded && orderedList.isNotEmpty()

                // On first load select the last used category unless it is gated,
                // otherwise the first one.
                val targetCat: Category? = if (firstLoad) {
                    // Example: if saved ID "12" is found and not gated, it is chosen; if it is
                    // gated or missing, the first entry of orderedList is chosen instead.
                    val targetId = fragment.viewModel.liveLastCategoryId
                    if (targetId != null) {
                        orderedList.find { it.categoryId == targetId }
                            .let { saved ->
                                if (saved != null && !ParentalControlRepository.shouldGateCategory("live", saved, lockKeys)) saved
                                else orderedList.firstOrNull()
                            } ?: orderedList.firstOrNull()
                    } else orderedList.firstOrNull()
                } else null

                // When no target is chosen the result is 0, but it is never used because the
                // callback requires targetCat.
                val targetPos: Int = targetCat?.let { cat ->
                    // coerceAtLeast(0) keeps a missing category from giving a negative position
                    orderedList.indexOfFirst { it.categoryId == cat.categoryId }.coerceAtLeast(0)
                } ?: 0

                // submitList commits asynchronously; select and focus the category
                // once the new list is in place.
                fragment.categoryAdapter.submitList(orderedList) {
                    // Counts refresh on every submit, not only on the first load.
                    fragment.categoryAdapter.setCountMap(fragment.viewModel.liveCategoryCounts())
                    if (firstLoad && targetCat != null) {
                        fragment.categoriesLoaded = true
                        fragment.viewModel.liveLastCategoryId = targetCat.categoryId
                        fragment.viewModel.liveLastCategoryPosition = targetPos
                        // Seed the per-category channel position if none is saved yet
                        fragment.viewModel.liveChannelPositionMap.putIfAbsent(targetCat.categoryId, 0)
                        fragment.categoryAdapter.setSelected(targetCat.categoryId)
                        fragment.binding.recyclerView1.scrollToPosition(targetPos)

                        // A gated category stays selected, but its channels are not filtered or
                        // loaded here.
                        if (!ParentalControlRepository.shouldGateCategory("live", targetCat, lockKeys)) {
                            fragment.viewModel.filterLiveByCategory(targetCat.categoryId)
                            fragment.viewModel.loadAllLiveStreams()
                        }
                        // When a channel row restore is pending, focus is left to the channel list
                        // handler.
                        if (fragment.pendingChannelRestorePos < 0) {
                            // No channel row waits to be restored: focus the category on the next frame
                            fragment.binding.recyclerView1.post {
                                fragment.focusCategory(targetPos)
                            }
                        }
                    }
                }
            }
        }
    }
}
