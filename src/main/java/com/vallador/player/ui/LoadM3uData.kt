/*
 * Fetches live, VOD and series categories in that order, with one repository call each. A Success
 * writes the data to the view model's cache field and then its state flow. An Error puts only the
 * message in the flow and leaves that cache as it was. Any other result changes nothing.
 */
package com.vallador.player.ui

import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.utils.StreamLog

/**
 * Loads M3U-sourced live, VOD and series categories, updating the category
 * caches and state flows. Any failure is logged.
 */
internal suspend fun loadM3uData(viewModel: HomeViewModel, m3uRepository: M3uRepository) {
    // One try covers all three fetches, so a thrown exception skips the remaining categories,
    // while those already written keep their new values.
    try {
        when (val result = m3uRepository.getLiveCategories()) {
            is Result.Success -> {
                viewModel.liveCatsCache = result.data
                viewModel._liveCategories.value = UiState(data = result.data)
            }
            is Result.Error -> viewModel._liveCategories.value = UiState(error = result.message)
            else -> Unit
        }
        when (val result = m3uRepository.getVodCategories()) {
            is Result.Success -> {
                viewModel.vodCatsCache = result.data
                viewModel._vodCategories.value = UiState(data = result.data)
            }
            is Result.Error -> viewModel._vodCategories.value = UiState(error = result.message)
            else -> Unit
        }
        when (val result = m3uRepository.getSeriesCategories()) {
            is Result.Success -> {
                viewModel.seriesCatsCache = result.data
                viewModel._seriesCategories.value = UiState(data = result.data)
            }
            is Result.Error -> viewModel._seriesCategories.value = UiState(error = result.message)
            else -> Unit
        }
    } catch (e: Exception) {
        StreamLog.error("HomeViewModel", "loadM3uData categories failed", e)
    }
}
