/*
 * Watches the series search field and, once typing pauses, resets the fragment's grid position and
 * focus state before running the search.
 */
package com.vallador.player.ui.series

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

// Debounces search input by 300 ms before querying the view model.
class SeriesSearchWatcher internal constructor(
    private val searchRunnable: Ref.ObjectRef<Runnable?>,
    private val searchHandler: Handler,
    private val fragment: SeriesFragment,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Cancels the pending search so only the last edit within 300 ms runs; the shared ref
        // keeps that runnable across calls.
        searchRunnable.element?.let { searchHandler.removeCallbacks(it) }
        searchRunnable.element = Runnable {
            val query = editable?.toString().orEmpty().trim()
            // Clears remembered focus so new results start at the top with no stale focus restore.
            fragment.resetSeriesGridToTopOnNextList = true
            fragment.lastFocusedSeriesId = -1
            fragment.lastFocusedSeriesPosition = -1
            fragment.pendingGridFocusRestore = false
            fragment.viewModel.searchSeries(query)
        }
        searchHandler.postDelayed(searchRunnable.element!!, 300L)
    }
}
