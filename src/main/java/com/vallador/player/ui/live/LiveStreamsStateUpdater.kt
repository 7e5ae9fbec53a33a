/*
 * Mirrors the live streams state in the channel pane. The spinner follows isLoading, the empty
 * message shows only for a loaded empty list, and category counts refresh whenever data is
 * present.
 */
package com.vallador.player.ui.live

import androidx.core.view.isVisible
import com.vallador.player.data.models.LiveStream
import com.vallador.player.ui.UiState

internal class LiveStreamsStateUpdater(private val fragment: LiveFragment) :
    suspend (UiState<List<LiveStream>>) -> Unit {
    override suspend fun invoke(state: UiState<List<LiveStream>>) {
        fragment.binding.progressBar2.isVisible = state.isLoading
        // Only touch the empty-state text while loading or when the loaded list is empty
        val channelList = state.data
        if (state.isLoading || (channelList != null && channelList.isEmpty())) {
            fragment.binding.textView3.text =
                if (state.isLoading) "" else "No live channels found"
            // An error state with no data leaves textView3 untouched.
            fragment.binding.textView3.isVisible =
                !state.isLoading && channelList != null && channelList.isEmpty()
        }
        // Refresh the per-category channel counts
        if (state.data != null) {
            fragment.categoryAdapter.setCountMap(fragment.viewModel.liveCategoryCounts())
        }
    }
}
