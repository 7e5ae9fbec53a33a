package com.vallador.player.ui

import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.utils.StreamLog

/**
 * Loads M3U-sourced live, VOD and series categories, updating the category
 * caches and state flows. Any failure is logged.
 */
internal suspend fun loadM3uData(viewModel: HomeViewModel, m3uRepository: M3uRepository) {
    // One try covers all three loads, so a thrown exception skips the remaining loads and leaves
    // their state unchanged.
    try {
        when (val r = m3uRepository.getLiveCategories()) {
            is Result.Success -> {
                // The cache is written only on success; an error keeps the previous cache.
                viewModel.liveCatsCache = r.data
                viewModel._liveCategories.value = UiState(data = r.data)
            }
            is Result.Error -> viewModel._liveCategories.value = UiState(error = r.message)
            else -> Unit
        }
        // A Result.Error is not thrown: it sets that category's error state and loading goes on.
        when (val r = m3uRepository.getVodCategories()) {
            is Result.Success -> {
                viewModel.vodCatsCache = r.data
                viewModel._vodCategories.value = UiState(data = r.data)
            }
            is Result.Error -> viewModel._vodCategories.value = UiState(error = r.message)
            else -> Unit
        }
        when (val r = m3uRepository.getSeriesCategories()) {
            is Result.Success -> {
                viewModel.seriesCatsCache = r.data
                viewModel._seriesCategories.value = UiState(data = r.data)
            }
            is Result.Error -> viewModel._seriesCategories.value = UiState(error = r.message)
            else -> Unit
        }
    } catch (e: Exception) {
        StreamLog.error("HomeViewModel", "loadM3uData categories failed", e)
    }
}
