package com.vallador.player.ui.epg

import android.view.View
import com.vallador.player.data.models.LiveStream
import com.vallador.player.ui.UiState

private suspend fun EpgFragment.applyLiveSearchState(state: UiState<List<LiveStream>>) {
    if (currentSearchQuery.isBlank()) return
    val searchStreams = applySearchScope(state.data ?: emptyList())
    // An empty result, or one equal to the current search list, is treated as nothing new.
    if (searchStreams.isEmpty() || searchStreams == fullSearchStreams) return

    loadCachedSearchEpg(searchStreams)
    binding.progressBar.visibility = View.GONE
    updateEpgRows()
}
