/*
 * Updates the series category text from a category list state and redraws all three dashboard
 * counters. The texts and counts come in shared Ref holders, so the new series text stays visible
 * to the caller for later redraws.
 */
package com.vallador.player.ui

import android.widget.TextView

import com.vallador.player.data.models.Category

import kotlin.jvm.internal.Ref

internal suspend fun HomeFragment.updateDashboardCounts(
    state: UiState<List<Category>>,
    categorySeriesText: Ref.ObjectRef<String>,
    tvLive: TextView,
    savedLiveCount: Ref.ObjectRef<Int>,
    categoryLiveText: Ref.ObjectRef<String>,
    tvMovies: TextView,
    savedMovieCount: Ref.ObjectRef<Int>,
    categoryMovieText: Ref.ObjectRef<String>,
    tvSeries: TextView,
    savedSeriesCount: Ref.ObjectRef<Int>,
) {
    val data = state.data
    // A state with no data yet clears the text, while a list of 12 categories gives "12
    // Categories".
    categorySeriesText.element = if (data != null) "${data.size} Categories" else ""

    renderDashboardCounts(
        tvLive = tvLive,
        savedLiveCount = savedLiveCount.element,
        categoryLiveText = categoryLiveText.element,
        tvMovies = tvMovies,
        savedMovieCount = savedMovieCount.element,
        categoryMovieText = categoryMovieText.element,
        tvSeries = tvSeries,
        savedSeriesCount = savedSeriesCount.element,
        categorySeriesText = categorySeriesText.element,
    )
}
