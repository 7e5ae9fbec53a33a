/*
 * Submits the series list to the paged grid with the pending reset-to-top flag, and shows the
 * empty view only when the list is empty.
 */
package com.vallador.player.ui.series

import android.view.View
import com.vallador.player.data.models.SeriesStream

internal suspend fun SeriesFragment.applySeriesList(list: List<SeriesStream>) {
    submitSeriesPagedList(list, resetSeriesGridToTopOnNextList)
    binding.emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
}
