/*
 * Shows the series loading indicator while the grid state is loading, and refreshes per-category
 * counts from the view model once data is present.
 */
package com.vallador.player.ui.series

import android.view.View
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.ui.UiState

internal suspend fun SeriesFragment.applySeriesGridState(state: UiState<List<SeriesStream>>) {
    binding.seriesLoading.visibility = if (state.isLoading) View.VISIBLE else View.GONE
    if (state.data != null) {
        categoryAdapter.setCountMap(viewModel.seriesCategoryCounts())
    }
}
